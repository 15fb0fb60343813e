/* Stands in for PacketEvents (not its code): a stack as a client reports it in a click, with hashed components. */
package com.github.retrooper.packetevents.protocol.item;

import com.github.retrooper.packetevents.protocol.component.ComponentType;
import com.github.retrooper.packetevents.protocol.component.ComponentTypes;
import com.github.retrooper.packetevents.protocol.item.type.ItemType;
import com.github.retrooper.packetevents.protocol.item.type.ItemTypes;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.LinkedHashSet;
import lombok.Value;

/** An item, a count and hashed components. */
@Value
public class HashedStack {
    ItemType item;
    int count;
    HashedComponentPatch components;

    /**
     * Item id, VarInt count, added components (VarInt count, then type id and int hash each), removed
     * components (VarInt count, then type ids).
     */
    public static HashedStack read(PacketWrapper<?> packet) {
        ItemType item = packet.readMappedEntity(ItemTypes.getRegistry());
        int count = packet.readVarInt();
        var added = packet.<ComponentType<?>, Integer>readMap(p -> p.readMappedEntity(ComponentTypes.getRegistry()),
            PacketWrapper::readInt);
        var removed = packet.readCollection(LinkedHashSet<ComponentType<?>>::new,
            p -> p.readMappedEntity(ComponentTypes.getRegistry()));
        return new HashedStack(item, count, new HashedComponentPatch(added, removed));
    }

    public static void write(PacketWrapper<?> packet, HashedStack stack) {
        packet.writeMappedEntity(stack.item);
        packet.writeVarInt(stack.count);
        packet.writeMap(stack.components.getAddedComponents(), PacketWrapper::writeMappedEntity, PacketWrapper::writeInt);
        packet.writeList(stack.components.getRemovedComponents(), PacketWrapper::writeMappedEntity);
    }
}
