// Stand-in for the Paper (Bukkit) API: the materials that the plug-in, its packages.yml and its reward commands name.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, PLAYER_HEAD, BARRIER, GRAY_CONCRETE, LIME_CONCRETE, ENCHANTED_BOOK, CHEST, EMERALD, MOSS_BLOCK, CLOCK,
    GREEN_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE,
    WHEAT, CARROT, POTATO, BEETROOT, PUMPKIN, MELON_SLICE, SUGAR_CANE, BREAD,
    OAK_LOG, COBBLESTONE, COAL, IRON_INGOT, GOLD_INGOT, DIAMOND, BONE, STRING, LEATHER, FEATHER;

    /** Any case, with or without the minecraft: namespace; null when unknown. */
    public static Material matchMaterial(String name) {
        String key = name.toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "");
        for (Material material : values()) {
            if (material.name().equals(key)) return material;
        }
        return null;
    }
}
