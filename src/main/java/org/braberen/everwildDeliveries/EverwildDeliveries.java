/*
 * Plugin entry point. On enable it writes the default config and packages.yml, sets up the economy
 * hooks, and builds and loads the DeliveryManager. It then wires the menu, the command executor
 * and both listeners around that single manager. PlaceholderAPI support is registered only when
 * that plugin is installed, and on disable the manager's data is saved.
 */
package org.braberen.everwildDeliveries;

import java.io.File;

import org.braberen.everwildDeliveries.integration.ExcellentEconomyHook;
import org.braberen.everwildDeliveries.integration.PlaceholderApiHook;
import org.braberen.everwildDeliveries.integration.VaultHook;
import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class EverwildDeliveries extends JavaPlugin {
    private DeliveryManager deliveryManager;
    private DeliveriesMenu deliveriesMenu;

    private ExcellentEconomyHook excellentEconomyHook;
    private VaultHook vaultHook;

    @Override
    public void onEnable() {
        getLogger().info("EverwildDeliveries enabling...");
        saveDefaultConfig();
        // false keeps an existing packages.yml instead of overwriting it; the file is written
        // before the manager is created and loaded below.
        saveResource("packages.yml", false);

        excellentEconomyHook = new ExcellentEconomyHook(this);
        vaultHook = new VaultHook();
        // A failed Vault setup only logs a warning, and the same hook object is still passed to
        // the manager.
        if (vaultHook.setupEconomy()) {
            getLogger().info("Vault hooked successfully!");
        } else {
            getLogger().warning("Vault not found or no economy plugin installed.");
        }

        deliveryManager = new DeliveryManager(this, excellentEconomyHook, vaultHook);
        deliveryManager.load();

        deliveriesMenu = new DeliveriesMenu(this, deliveryManager);
        // The menu given to the command is the instance registered as a listener below, so menus
        // opened by command get the click and close handling.
        getCommand("deliveries").setExecutor(new DeliveriesCommand(deliveryManager, deliveriesMenu));

        getServer().getPluginManager().registerEvents(new PlayerJoinListener(deliveryManager), this);
        getServer().getPluginManager().registerEvents(deliveriesMenu, this);

        // Register PlaceholderAPI expansion only if PlaceholderAPI is present
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // Checked by plugin name first, so the hook is only constructed when PlaceholderAPI is
            // loaded.
            new PlaceholderApiHook(this, deliveryManager).register();
            getLogger().info("PlaceholderAPI hooked successfully!");
        } else {
            getLogger().warning("PlaceholderAPI not found. Placeholders will be disabled.");
        }

        getLogger().info("EverwildDeliveries enabled.");
    }

    @Override
    public void onDisable() {
        // The manager is null if onEnable stopped before creating it, and saving is skipped in
        // that case.
        if (deliveryManager != null) {
            deliveryManager.saveAllData();
        }
        getLogger().info("EverwildDeliveries disabled.");
    }

    public FileConfiguration getPluginConfig() { return getConfig(); }
    /**
     * Builds the path fresh on each call; it points at the copy that saveResource writes in
     * onEnable.
     */
    public File getPackagesFile() { return new File(getDataFolder(), "packages.yml"); }
}
