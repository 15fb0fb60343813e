/* Stands in for PacketEvents (not its code): an item kind. */
package com.github.retrooper.packetevents.protocol.item.type;

import com.github.retrooper.packetevents.protocol.mapper.MappedEntity;

/** An item kind; the canonical instances are the entries of {@link ItemTypes#getRegistry()}. */
public interface ItemType extends MappedEntity {
}
