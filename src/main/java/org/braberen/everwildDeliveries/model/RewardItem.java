/*
 * Pairs a Bukkit material with how many are given as reward.
 */
package org.braberen.everwildDeliveries.model;

import org.bukkit.Material;

public record RewardItem(Material material, int amount) {
}
