/*
 * Holds the money, experience and item rewards of a package.
 */
package org.braberen.everwildDeliveries.model;

import java.util.List;

public record Reward(
        double vaultMoney,
        int experience,
        List<RewardItem> items
) {
}
