/* Stands in for PacketEvents (not its code): an entity kind. */
package com.github.retrooper.packetevents.protocol.entity.type;

import com.github.retrooper.packetevents.protocol.mapper.MappedEntity;

/** An entity kind; the canonical instances are the entries of {@link EntityTypes#getRegistry()}. */
public interface EntityType extends MappedEntity {

    /** Whether this kind is the other or descends from it (e.g. horse from ABSTRACT_HORSE). */
    boolean isInstanceOf(EntityType other);
}
