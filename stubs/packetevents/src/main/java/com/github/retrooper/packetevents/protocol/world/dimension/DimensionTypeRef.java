/* Stands in for PacketEvents (not its code): a reference to a dimension type, resolved by the registries. */
package com.github.retrooper.packetevents.protocol.world.dimension;

import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.util.mappings.IRegistry;
import com.github.retrooper.packetevents.util.mappings.IRegistryHolder;

/** A dimension type as the join and respawn packets carry it: its network id in the synced registry. */
public interface DimensionTypeRef {

    ResourceLocation REGISTRY_KEY = ResourceLocation.minecraft("dimension_type");

    int getId();

    /** The dimension type in the holder's synced registry, or null when it cannot be resolved. */
    default DimensionType resolve(IRegistryHolder holder, ClientVersion version) {
        IRegistry<?> registry = holder == null ? null : holder.getRegistry(REGISTRY_KEY, version);
        return registry == null ? null : (DimensionType) registry.getById(version, getId());
    }

    /** A reference by network id. */
    record IdRef(int getId) implements DimensionTypeRef {
    }
}
