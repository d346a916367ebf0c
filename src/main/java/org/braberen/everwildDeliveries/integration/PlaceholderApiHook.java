/*
 * Exposes delivery progress to PlaceholderAPI under the everwilddeliveries identifier, so text
 * such as %everwilddeliveries_level% is filled from DeliveryManager. onRequest matches the
 * parameter ignoring case; time_left is answered for any request, the player-specific keys only
 * when a player is given.
 */
package org.braberen.everwildDeliveries.integration;

import java.time.Duration;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.braberen.everwildDeliveries.DeliveryManager;
import org.braberen.everwildDeliveries.EverwildDeliveries;
import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

public class PlaceholderApiHook extends PlaceholderExpansion {

    private final EverwildDeliveries plugin;
    private final DeliveryManager manager;

    public PlaceholderApiHook(EverwildDeliveries plugin, DeliveryManager manager) {
        this.plugin = plugin;
        this.manager = manager;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "everwilddeliveries";
    }

    @Override
    public @NotNull String getAuthor() {
        return "Harbor Tools";
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Keeps the expansion registered when PlaceholderAPI reloads.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        if (params.equalsIgnoreCase("time_left")) {
            Duration duration = manager.timeUntilNextReset();
            // A negative remaining time is shown as zero. Example: 3725 seconds gives 1 hour, 2
            // minutes and 5 seconds, formatted as 01h 02m 05s; hours above 99 widen the field
            // rather than wrap.
            long seconds = Math.max(0, duration.getSeconds());
            long hours = seconds / 3600;
            long minutes = (seconds % 3600) / 60;
            long secs = seconds % 60;
            return String.format("%02dh %02dm %02ds", hours, minutes, secs);
        }

        // The remaining keys all need a player, so a null player yields an empty string.
        if (player == null) return "";

        if (params.equalsIgnoreCase("level")) {
            return String.valueOf(manager.getPlayerLevel(player.getUniqueId()));
        }
        if (params.equalsIgnoreCase("level_name")) {
            int level = manager.getPlayerLevel(player.getUniqueId());
            return manager.getLevelName(level);
        }
        if (params.equalsIgnoreCase("xp")) {
            return String.valueOf(manager.getXpIntoLevel(player.getUniqueId()));
        }
        if (params.equalsIgnoreCase("xp_needed")) {
            return String.valueOf(manager.getXpNeededForNextLevel(player.getUniqueId()));
        }
        if (params.equalsIgnoreCase("deliveries_done")) {
            return String.valueOf(manager.getPlayerDeliveriesCount(player.getUniqueId()));
        }

        // Null tells PlaceholderAPI the parameter is not recognised, leaving the placeholder text
        // in place.
        return null;
    }
}
