// Stand-in server: an inventory of item slots, a menu's or a player's own.
package standin.server;

import java.util.HashMap;

import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

final class StandInInventory implements PlayerInventory {
    /**
     * Every material stacks to 64 here; Paper uses each material's own limit, such as 16 for ender
     * pearls or 1 for a sword.
     */
    private static final int MAX_STACK = 64;
    private final InventoryHolder holder;
    private final ItemStack[] items;
    final String title;

    StandInInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    @Override public InventoryHolder getHolder() { return holder; }
    @Override public int getSize() { return items.length; }
    @Override public ItemStack getItem(int index) { return items[index]; }
    @Override public void setItem(int index, ItemStack item) { items[index] = item; }

    /**
     * A null item throws here, where Bukkit returns false.
     */
    @Override
    public boolean containsAtLeast(ItemStack item, int amount) {
        int found = 0;
        for (ItemStack stack : items) {
            if (item.isSimilar(stack)) found += stack.getAmount();
        }
        return found >= amount;
    }

    @Override
    public HashMap<Integer, ItemStack> removeItem(ItemStack... toRemove) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int i = 0; i < toRemove.length; i++) {
            int missing = toRemove[i].getAmount();
            for (int slot = 0; slot < items.length && missing > 0; slot++) {
                if (!toRemove[i].isSimilar(items[slot])) continue;
                int taken = Math.min(missing, items[slot].getAmount());
                missing -= taken;
                items[slot].setAmount(items[slot].getAmount() - taken);
                if (items[slot].getAmount() == 0) items[slot] = null;
            }
            if (missing > 0) {
                ItemStack rest = new ItemStack(toRemove[i].getType(), missing);
                rest.setItemMeta(toRemove[i].getItemMeta());
                leftovers.put(i, rest);
            }
        }
        return leftovers;
    }

    /** Fills similar stacks up to 64, then empty slots; what does not fit is dropped. */
    void addItem(ItemStack item) {
        // The rest that is dropped is not reported; Bukkit's addItem returns it as leftovers.
        int left = item.getAmount();
        for (int pass = 0; pass < 2 && left > 0; pass++) {
            for (int slot = 0; slot < items.length && left > 0; slot++) {
                if (pass == 1 && items[slot] == null) {
                    items[slot] = new ItemStack(item.getType(), 0);
                    items[slot].setItemMeta(item.getItemMeta());
                } else if (!item.isSimilar(items[slot])) {
                    continue;
                }
                int added = Math.min(left, MAX_STACK - items[slot].getAmount());
                items[slot].setAmount(items[slot].getAmount() + added);
                left -= added;
            }
        }
    }
}
