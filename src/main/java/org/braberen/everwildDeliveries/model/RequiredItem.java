/*
 * Pairs a Bukkit material with how many a delivery needs.
 */
package org.braberen.everwildDeliveries.model;

import org.bukkit.Material;

public record RequiredItem(Material material, int amount) {
}
