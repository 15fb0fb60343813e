/* Stands in for PacketEvents (not its code): what a trade asks for. */
package com.github.retrooper.packetevents.protocol.recipe.data;

import com.github.retrooper.packetevents.protocol.item.type.ItemType;
import com.github.retrooper.packetevents.protocol.item.type.ItemTypes;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import lombok.Value;

/** Item id, count (VarInts), then the required components. */
@Value
public class MerchantItemCost {
    ItemType item;
    int count;
    ComponentPredicate predicate;

    public static MerchantItemCost read(PacketWrapper<?> packet) {
        return new MerchantItemCost(packet.readMappedEntity(ItemTypes.getRegistry()), packet.readVarInt(), ComponentPredicate.read(packet));
    }

    public static void write(PacketWrapper<?> packet, MerchantItemCost cost) {
        packet.writeMappedEntity(cost.item);
        packet.writeVarInt(cost.count);
        ComponentPredicate.write(packet, cost.predicate);
    }
}
