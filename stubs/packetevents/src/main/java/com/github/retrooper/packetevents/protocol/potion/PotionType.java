/* Stands in for PacketEvents (not its code): a mob effect. */
package com.github.retrooper.packetevents.protocol.potion;

import com.github.retrooper.packetevents.protocol.mapper.MappedEntity;

/** A mob effect. */
public interface PotionType extends MappedEntity {
}
