/*
 * Holds config path strings for the delivery interval in ticks and the assign-on-join setting.
 */
package org.braberen.everwildDeliveries.config;

/**
 * Centralized configuration paths.
 */
public final class ConfigKeys {
    public static final String DELIVERY_INTERVAL_TICKS = "delivery.intervalTicks";
    public static final String DELIVERY_ASSIGN_ON_JOIN = "delivery.assignOnJoin";

    private ConfigKeys() {}
}
