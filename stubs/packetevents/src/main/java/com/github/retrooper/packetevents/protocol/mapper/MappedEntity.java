/* Stands in for PacketEvents (not its code): an entry of a registry. */
package com.github.retrooper.packetevents.protocol.mapper;

import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.resources.ResourceLocation;

/** An entry of a registry, known by name and, on the wire, by its network id. */
public interface MappedEntity {

    ResourceLocation getName();

    /** The network id, or -1 for an entry sent inline or not in any registry. */
    int getId(ClientVersion version);
}
