/*
 * Exercises AssignmentManager and AssignmentStore directly, with no server running. It calls
 * assignNew repeatedly over a set of two categories, then saves and reloads through a second store
 * on the same temporary folder. It also checks the two empty pickers: one with no categories and
 * one with no packages.
 */
package org.braberen.everwildDeliveries;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.braberen.everwildDeliveries.assignments.AssignmentManager;
import org.braberen.everwildDeliveries.assignments.AssignmentStore;
import org.braberen.everwildDeliveries.model.DeliveryCategory;
import org.braberen.everwildDeliveries.model.DeliveryPackage;
import org.braberen.everwildDeliveries.model.RequiredItem;
import org.braberen.everwildDeliveries.model.Reward;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AssignmentsTest {
    @TempDir
    Path dir;
    private final UUID player = UUID.randomUUID();

    /**
     * Builds a package whose id is also its display name. It needs four of one material and holds
     * Reward(10, 5) with an empty list; the trailing null is passed as it is.
     */
    private static DeliveryPackage pkg(String id, Material material) {
        return new DeliveryPackage(id, id, List.of(new RequiredItem(material, 4)), new Reward(10, 5, List.of()), null);
    }

    @Test
    void j17AssignmentPickerAndJsonStore() {
        DeliveryCategory farming = new DeliveryCategory("farming", "Farming", List.of(pkg("wheat", Material.WHEAT), pkg("carrot", Material.CARROT)));
        DeliveryCategory mining = new DeliveryCategory("mining", "Mining", List.of(pkg("coal", Material.COAL)));
        AssignmentStore store = new AssignmentStore(dir.toFile());
        AssignmentManager manager = new AssignmentManager(store, List.of(farming, mining));
        AssignmentStore.PlayerAssignment previous = manager.assignNew(player);
        for (int i = 0; i < 10; i++) {
            AssignmentStore.PlayerAssignment next = manager.assignNew(player);
            // With exactly two categories, each call must switch to the other one, so across ten
            // calls the category alternates. The package that is picked must also belong to the
            // category that was chosen.
            assertNotEquals(previous.categoryId(), next.categoryId());
            DeliveryCategory category = next.categoryId().equals("farming") ? farming : mining;
            assertTrue(category.findPackage(next.packageId()).isPresent());
            previous = next;
        }
        store.save();
        // A second store reading the same folder must give a record equal to the one held in
        // memory, so whatever save writes must load back unchanged.
        AssignmentStore loaded = new AssignmentStore(dir.toFile());
        loaded.load();
        assertEquals(store.get(player), loaded.get(player));
    }

    @Test
    void pickerWithoutCategoriesOrPackages() {
        AssignmentStore store = new AssignmentStore(dir.toFile());
        // An empty category list gives null, but a category with no packages throws
        // IllegalStateException, so the two empty cases are kept apart.
        assertNull(new AssignmentManager(store, List.of()).assignNew(player));
        AssignmentManager empty = new AssignmentManager(store, List.of(new DeliveryCategory("none", "None", List.of())));
        assertThrows(IllegalStateException.class, () -> empty.assignNew(player));
    }
}
