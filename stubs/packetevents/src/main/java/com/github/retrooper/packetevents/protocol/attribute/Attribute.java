/* Stands in for PacketEvents (not its code): an entity attribute. */
package com.github.retrooper.packetevents.protocol.attribute;

import com.github.retrooper.packetevents.protocol.mapper.MappedEntity;

/** An entity attribute such as minecraft:movement_speed. */
public interface Attribute extends MappedEntity {
}
