// Stand-in for the Paper (Bukkit) API: a row of item slots.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    InventoryHolder getHolder();
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    boolean containsAtLeast(ItemStack item, int amount);
    /** Returns what could not be removed, by the index of the argument. */
    HashMap<Integer, ItemStack> removeItem(ItemStack... items);
}
