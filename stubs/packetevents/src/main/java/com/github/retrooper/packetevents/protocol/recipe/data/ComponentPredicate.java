/* Stands in for PacketEvents (not its code): the exact components a trade cost requires. */
package com.github.retrooper.packetevents.protocol.recipe.data;

import com.github.retrooper.packetevents.protocol.component.ComponentType;
import com.github.retrooper.packetevents.protocol.component.ComponentTypes;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.List;
import lombok.Value;

/** Required components: a VarInt count, then each type id and value. */
@Value
public class ComponentPredicate {
    List<ComponentValue<?>> requiredComponents;

    public static ComponentPredicate read(PacketWrapper<?> packet) {
        return new ComponentPredicate(packet.readList(p -> value(p, p.readMappedEntity(ComponentTypes.getRegistry()))));
    }

    private static <T> ComponentValue<T> value(PacketWrapper<?> packet, ComponentType<T> type) {
        if (type == null) throw new IllegalArgumentException("unknown data component type");
        return new ComponentValue<>(type, type.read(packet));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void write(PacketWrapper<?> packet, ComponentPredicate predicate) {
        packet.writeList(predicate.requiredComponents, (p, value) -> {
            p.writeMappedEntity(value.getType());
            ((ComponentType) value.getType()).write(p, value.getValue());
        });
    }
}
