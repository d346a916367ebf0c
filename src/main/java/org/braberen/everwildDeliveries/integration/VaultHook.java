package org.braberen.everwildDeliveries.integration;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Optional Vault bridge. Detection runs once in setupEconomy, so an economy enabled later is not
 * picked up.
 */
public class VaultHook {

    private Economy economy;

    /**
     * True when the Vault plugin is present and an Economy provider is registered.
     */
    public boolean setupEconomy() {
        if (Bukkit.getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        RegisteredServiceProvider<Economy> provider = Bukkit.getServer().getServicesManager().getRegistration(Economy.class);
        if (provider == null) {
            return false;
        }
        economy = provider.getProvider();
        return economy != null;
    }

    public boolean isHooked() {
        return economy != null;
    }

    /**
     * True only when the provider reports the deposit as successful.
     */
    public boolean deposit(Player player, double amount) {
        return isHooked() && economy.depositPlayer(player, amount).transactionSuccess();
    }

    public String formatCurrency(double amount) {
        return economy.format(amount);
    }
}
