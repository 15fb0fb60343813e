/* Stands in for PacketEvents (not its code): a registry of entries by id and name. */
package com.github.retrooper.packetevents.util.mappings;

import com.github.retrooper.packetevents.protocol.mapper.MappedEntity;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import java.util.List;

/** Entries by network id and by name; unknown ids and names give null. */
public interface IRegistry<T extends MappedEntity> {

    ResourceLocation getRegistryKey();

    T getById(ClientVersion version, int id);

    /** By "namespace:key" or a bare key in the minecraft namespace. */
    T getByName(String name);

    /** The entries in id order. */
    List<T> getEntries();
}
