/* Stands in for PacketEvents (not its code): something that holds the registries a server synchronised. */
package com.github.retrooper.packetevents.util.mappings;

import com.github.retrooper.packetevents.protocol.mapper.MappedEntity;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.resources.ResourceLocation;

/** Holds synchronised registries by registry key. */
@FunctionalInterface
public interface IRegistryHolder {

    /** The synchronised registry of that key, or null. */
    IRegistry<?> getRegistry(ResourceLocation key, ClientVersion version);

    /** The synchronised registry with the fallback's key, else the fallback. */
    @SuppressWarnings("unchecked")
    default <T extends MappedEntity> IRegistry<T> getRegistryOr(IRegistry<T> fallback, ClientVersion version) {
        IRegistry<?> synced = getRegistry(fallback.getRegistryKey(), version);
        return synced != null ? (IRegistry<T>) synced : fallback;
    }
}
