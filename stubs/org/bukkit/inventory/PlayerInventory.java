// Stand-in for the Paper (Bukkit) API: a player's own inventory.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
}
