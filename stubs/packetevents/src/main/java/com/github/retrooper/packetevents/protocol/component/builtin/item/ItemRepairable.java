/* Stands in for PacketEvents (not its code): the repairable component. */
package com.github.retrooper.packetevents.protocol.component.builtin.item;

import com.github.retrooper.packetevents.protocol.item.type.ItemType;
import com.github.retrooper.packetevents.protocol.mapper.MappedEntitySet;
import lombok.Value;

/** The items that repair this one in an anvil. */
@Value
public class ItemRepairable {
    MappedEntitySet<ItemType> items;
}
