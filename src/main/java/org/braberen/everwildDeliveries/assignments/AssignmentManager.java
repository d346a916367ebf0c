/*
 * Gives a player a random delivery category and package, avoiding the category they held last when
 * another one exists. assignNew reads the player's current record from AssignmentStore, picks a
 * category and then a package within it, and writes the new record back through update, which
 * changes only the store's in-memory map.
 */
package org.braberen.everwildDeliveries.assignments;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.braberen.everwildDeliveries.model.DeliveryCategory;
import org.braberen.everwildDeliveries.model.DeliveryPackage;

public class AssignmentManager {

    private final AssignmentStore store;
    private final Map<String, DeliveryCategory> categoriesById;
    private final Random random = new Random();

    public AssignmentManager(AssignmentStore store, List<DeliveryCategory> categories) {
        this.store = store;
        this.categoriesById = new HashMap<>();
        categories.forEach(category -> categoriesById.put(category.id(), category));
    }

    public AssignmentStore.PlayerAssignment assignNew(UUID playerId) {
        List<DeliveryCategory> categories = new ArrayList<>(categoriesById.values());
        if (categories.isEmpty()) {
            // With no categories configured there is nothing to assign, so callers must handle a
            // null result.
            return null;
        }

        AssignmentStore.PlayerAssignment existing = store.get(playerId).orElse(null);
        DeliveryCategory selectedCategory = pickDifferentCategory(categories, existing);
        DeliveryPackage selectedPackage = pickPackage(selectedCategory);

        // For an unseen player getOrCreate first stores a record with these same ids;
        // withNewAssignment then sets a fresh assignedAt and keeps lastDeliveryAt.
        AssignmentStore.PlayerAssignment updated = store
                .getOrCreate(playerId, selectedCategory.id(), selectedPackage.id())
                .withNewAssignment(selectedCategory.id(), selectedPackage.id());


        store.update(playerId, updated);
        return updated;
    }

    /**
     * Example: with categories A, B and C and an existing record on B, the pick is random between
     * A and C; if B is the only category, the filter leaves nothing and B is picked again.
     */
    private DeliveryCategory pickDifferentCategory(List<DeliveryCategory> categories, AssignmentStore.PlayerAssignment existing) {
        if (existing == null) {
            return categories.get(random.nextInt(categories.size()));
        }

        List<DeliveryCategory> filtered = new ArrayList<>();
        for (DeliveryCategory category : categories) {
            if (!category.id().equals(existing.categoryId())) {
                filtered.add(category);
            }
        }

        if (filtered.isEmpty()) {
            return categories.get(random.nextInt(categories.size()));
        }

        return filtered.get(random.nextInt(filtered.size()));
    }

    private DeliveryPackage pickPackage(DeliveryCategory category) {
        List<DeliveryPackage> packages = category.packages();
        if (packages.isEmpty()) {
            // Thrown before the store is touched, so assignNew leaves the player's record
            // unchanged.
            throw new IllegalStateException("Category " + category.id() + " has no packages configured");
        }

        return packages.get(random.nextInt(packages.size()));
    }
}
