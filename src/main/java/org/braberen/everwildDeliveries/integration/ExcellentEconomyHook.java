/*
 * Connects to the ExcellentEconomy plugin to pay money rewards and show currency symbols.
 * Detection runs once in the constructor: the plugin must be present and enabled and its API
 * registered with the Bukkit services manager, otherwise available stays false. deposit and
 * resolveSymbol both check isAvailable and look up the currency by id, falling back to a logged
 * warning, a false result or the raw id.
 */
package org.braberen.everwildDeliveries.integration;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

import su.nightexpress.excellenteconomy.api.ExcellentEconomyAPI;
import su.nightexpress.excellenteconomy.api.currency.ExcellentCurrency;

public class ExcellentEconomyHook {

    private final JavaPlugin plugin;
    private boolean available;
    private ExcellentEconomyAPI api;

    public ExcellentEconomyHook(JavaPlugin plugin) {
        this.plugin = plugin;
        Plugin economyPlugin = Bukkit.getPluginManager().getPlugin("ExcellentEconomy");
        if (economyPlugin == null || !economyPlugin.isEnabled()) {
            this.available = false;
            plugin.getLogger().info("ExcellentEconomy not detected; monetary rewards disabled.");
            return;
        }

        RegisteredServiceProvider<ExcellentEconomyAPI> provider = Bukkit.getServer().getServicesManager().getRegistration(ExcellentEconomyAPI.class);
        if (provider != null) {
            this.api = provider.getProvider();
            this.available = true;
            plugin.getLogger().info("ExcellentEconomy detected; monetary rewards enabled.");
        } else {
            this.available = false;
            plugin.getLogger().warning("ExcellentEconomy found, but the API provider is missing.");
        }
    }

    /**
     * Requires both the constructor's success flag and a non-null API taken from the provider.
     */
    public boolean isAvailable() {
        return available && api != null;
    }

    public boolean deposit(UUID playerId, double amount, String currencyId) {
        if (amount <= 0) {
            // Zero or negative amounts need no payment, so they count as success without touching
            // the economy.
            return true;
        }
        if (!isAvailable()) {
            plugin.getLogger().warning("Attempted to award " + amount + " " + currencyId + " but ExcellentEconomy is unavailable.");
            return false;
        }

        // An unknown currency id fails the deposit at once with false.
        ExcellentCurrency currency = api.getCurrency(currencyId);
        if (currency == null) {
            plugin.getLogger().warning("ExcellentEconomy currency '" + currencyId + "' not found.");
            return false;
        }

        // The deposit runs asynchronously; its outcome is only logged from the callback and never
        // reaches this method's caller.
        api.depositAsync(playerId, currency, amount).whenComplete((result, error) -> {
            // Log only if not a success, including a deposit that completed with an exception
            String resultState = error != null ? error.toString() : result.toString();
            if (!resultState.contains("SUCCESS")) {
                plugin.getLogger().warning("Failed to deposit " + amount + " " + currencyId + " to " + playerId + ". Result: " + resultState);
            }
        });
        
        return true; // Assumed success for async call initiation
    }

    /**
     * Returns the currency's symbol, or the id itself when the economy is unavailable, the
     * currency is unknown, or its symbol is null or empty.
     */
    public String resolveSymbol(String currencyId) {
        if (!isAvailable()) {
            return currencyId;
        }

        ExcellentCurrency currency = api.getCurrency(currencyId);
        if (currency == null) {
            plugin.getLogger().warning("ExcellentEconomy currency '" + currencyId + "' not found.");
            return currencyId;
        }

        String symbol = currency.getSymbol();
        return symbol == null || symbol.isEmpty() ? currencyId : symbol;
    }
}
