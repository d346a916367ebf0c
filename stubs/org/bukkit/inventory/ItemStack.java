// Stand-in for the Paper (Bukkit) API: a stack of one material; stacks are the same item when material and meta match.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemStack {
    private final Material type;
    private int amount;
    private Meta meta = new Meta();

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }

    /** A copy, as on a real server; setItemMeta stores it back. */
    public ItemMeta getItemMeta() { return meta.copy(); }

    /**
     * A null argument throws here, where Bukkit clears the meta and returns true.
     */
    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = ((Meta) itemMeta).copy();
        return true;
    }

    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && meta.equals(other.meta);
    }

    /**
     * Every stack gets this skull meta whatever its material; on Paper only player heads have a
     * SkullMeta.
     */
    private static final class Meta implements SkullMeta {
        private Component name;
        private List<Component> lore;
        private OfflinePlayer owner;

        Meta copy() {
            Meta copy = new Meta();
            copy.name = name;
            copy.lore = lore;
            copy.owner = owner;
            return copy;
        }

        @Override public Component displayName() { return name; }
        @Override public void displayName(Component name) { this.name = name; }
        @Override public List<Component> lore() { return lore; }
        @Override public void lore(List<Component> lore) { this.lore = lore == null ? null : List.copyOf(lore); }
        @Override public boolean setOwningPlayer(OfflinePlayer owner) { this.owner = owner; return true; }

        @Override
        public boolean equals(Object o) {
            return o instanceof Meta m && Arrays.asList(name, lore, owner).equals(Arrays.asList(m.name, m.lore, m.owner));
        }

        @Override
        public int hashCode() { return Arrays.asList(name, lore, owner).hashCode(); }
    }
}
