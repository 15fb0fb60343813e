/* Stands in for PacketEvents (not its code): a block entity kind. */
package com.github.retrooper.packetevents.protocol.world.blockentity;

import com.github.retrooper.packetevents.protocol.mapper.MappedEntity;

/** A block entity kind. */
public interface BlockEntityType extends MappedEntity {
}
