/*
 * On each join, greets a player the first time this listener instance sees their UUID in memory.
 * When the manager's assign-on-join setting is on, it also asks the manager to assign a delivery
 * for the current window.
 */
package org.braberen.everwildDeliveries;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class PlayerJoinListener implements Listener {
    private final DeliveryManager manager;
    private final ConcurrentHashMap<UUID, Boolean> firstJoinStatus = new ConcurrentHashMap<>();
    public PlayerJoinListener(DeliveryManager manager) { this.manager = manager; }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        UUID playerId = e.getPlayer().getUniqueId();
        // putIfAbsent returns null only on the first insert for a UUID, so later joins skip the
        // greeting; the map lives only in memory and starts empty on each enable.
        if (firstJoinStatus.putIfAbsent(playerId, true) == null) {
            // First join since this listener was created
            e.getPlayer().sendMessage("Welcome! Your first delivery will be available shortly.");
        }
        // Normal join flow
        if (manager.isAssignOnJoin()) {
            manager.assignIfMissingForCurrentWindow(e.getPlayer());
        }
    }
}
