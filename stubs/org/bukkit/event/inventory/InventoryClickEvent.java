// Stand-in for the Paper (Bukkit) API: a click on a raw slot of an open view: the top inventory's slots first, then the player's own.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent {
    private final InventoryView view;
    private final HumanEntity whoClicked;
    private final int rawSlot;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, HumanEntity whoClicked, int rawSlot) {
        this.view = view;
        this.whoClicked = whoClicked;
        this.rawSlot = rawSlot;
    }

    private boolean inTop() { return rawSlot < view.getTopInventory().getSize(); }

    public Inventory getInventory() { return view.getTopInventory(); }
    public Inventory getClickedInventory() { return inTop() ? view.getTopInventory() : whoClicked.getInventory(); }
    public int getSlot() { return inTop() ? rawSlot : rawSlot - view.getTopInventory().getSize(); }
    public HumanEntity getWhoClicked() { return whoClicked; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
