/*
 * Groups delivery packages under an id and a display name.
 */
package org.braberen.everwildDeliveries.model;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

public record DeliveryCategory(
        String id,
        String displayName,
        List<DeliveryPackage> packages
) {
    /**
     * Callers get a read-only view, so the list cannot be changed through it.
     */
    public List<DeliveryPackage> packages() {
        return Collections.unmodifiableList(packages);
    }

    /**
     * Ids match ignoring case; the first hit wins.
     */
    public Optional<DeliveryPackage> findPackage(String packageId) {
        return packages.stream()
                .filter(pkg -> pkg.id().equalsIgnoreCase(packageId))
                .findFirst();
    }
}
