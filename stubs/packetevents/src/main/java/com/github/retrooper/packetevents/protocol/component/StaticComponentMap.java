/* Stands in for PacketEvents (not its code): a fixed map of components. */
package com.github.retrooper.packetevents.protocol.component;

import java.util.Map;

/** Components and their values. */
public final class StaticComponentMap {

    public static final StaticComponentMap EMPTY = new StaticComponentMap(Map.of());

    private final Map<ComponentType<?>, Object> values;

    public StaticComponentMap(Map<ComponentType<?>, Object> values) {
        this.values = Map.copyOf(values);
    }

    /**
     * This stub offers only has(). PacketEvents' map also returns the stored values.
     */
    public boolean has(ComponentType<?> type) {
        return values.containsKey(type);
    }
}
