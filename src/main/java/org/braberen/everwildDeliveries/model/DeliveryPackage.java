/*
 * Describes one deliverable package: its required items, reward and free-form metadata.
 */
package org.braberen.everwildDeliveries.model;

import java.util.List;
import java.util.Map;

public record DeliveryPackage(
        String id,
        String displayName,
        List<RequiredItem> requiredItems,
        Reward reward,
        Map<String, Object> metadata
) {
    public DeliveryPackage {
        // copy to keep immutable
        requiredItems = List.copyOf(requiredItems);
        // List.copyOf rejects a null list or null items, while null metadata becomes an empty map.
        metadata = metadata == null ? Map.of() : Map.copyOf(metadata);
    }
}
