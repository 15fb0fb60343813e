/* Stands in for PacketEvents (not its code): a component type with a value. */
package com.github.retrooper.packetevents.protocol.recipe.data;

import com.github.retrooper.packetevents.protocol.component.ComponentType;
import lombok.Value;

/** A component type and its value. */
@Value
public class ComponentValue<T> {
    ComponentType<T> type;
    T value;
}
