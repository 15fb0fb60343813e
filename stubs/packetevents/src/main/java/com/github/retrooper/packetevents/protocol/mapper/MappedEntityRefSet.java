/* Stands in for PacketEvents (not its code): a holder set by name, resolved against registries later. */
package com.github.retrooper.packetevents.protocol.mapper;

import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.util.mappings.IRegistry;
import com.github.retrooper.packetevents.util.mappings.IRegistryHolder;
import java.util.List;
import java.util.Objects;

/** Either a tag (names null) or entry names, as registry data writes them ("#tag", "name" or a list). */
public final class MappedEntityRefSet<T extends MappedEntity> {

    private final ResourceLocation tagKey;
    private final List<ResourceLocation> names;

    public MappedEntityRefSet(ResourceLocation tagKey, List<ResourceLocation> names) {
        this.tagKey = tagKey;
        this.names = names;
    }

    /** From registry NBT: a "#tag" string, one entry name, or a list of entry names; empty when absent. */
    public static <Z extends MappedEntity> MappedEntityRefSet<Z> fromNbt(Object tag) {
        if (tag instanceof String name) {
            return name.startsWith("#") ? new MappedEntityRefSet<>(new ResourceLocation(name.substring(1)), null)
                : new MappedEntityRefSet<>(null, List.of(new ResourceLocation(name)));
        }
        if (tag instanceof List<?> list) {
            return new MappedEntityRefSet<>(null, list.stream().map(name -> new ResourceLocation((String) name)).toList());
        }
        return new MappedEntityRefSet<>(null, List.of());
    }

    /** The set with its names looked up in the holder's synced registry (else the fallback); unknown names drop. */
    public MappedEntitySet<T> resolve(ClientVersion version, IRegistryHolder holder, IRegistry<T> fallback) {
        if (tagKey != null) return new MappedEntitySet<>(tagKey, null);
        IRegistry<T> registry = holder == null ? fallback : holder.getRegistryOr(fallback, version);
        return new MappedEntitySet<>(null, names.stream().map(name -> registry.getByName(name.toString()))
            .filter(Objects::nonNull).toList());
    }
}
