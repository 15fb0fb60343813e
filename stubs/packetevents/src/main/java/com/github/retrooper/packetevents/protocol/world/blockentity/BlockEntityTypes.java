/* Stands in for PacketEvents (not its code): the block entity registry, from the shared list block_entity_types.txt. */
package com.github.retrooper.packetevents.protocol.world.blockentity;

import com.github.retrooper.packetevents.protocol.mapper.MappedEntry;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.util.mappings.IRegistry;
import com.github.retrooper.packetevents.util.mappings.SimpleRegistry;

/** The block entity kinds, network id = line of /registries/block_entity_types.txt. */
public final class BlockEntityTypes {

    private static final SimpleRegistry<BlockEntityType> REGISTRY = SimpleRegistry.of("block_entity_type",
        SimpleRegistry.lines("block_entity_types"), Entry::new);

    private BlockEntityTypes() {
    }

    private static final class Entry extends MappedEntry implements BlockEntityType {
        Entry(ResourceLocation name, int id) {
            super(name, id);
        }
    }

    /** The kind of that network id, or null. */
    public static BlockEntityType getById(ClientVersion version, int id) {
        return REGISTRY.getById(version, id);
    }

    public static IRegistry<BlockEntityType> getRegistry() {
        return REGISTRY;
    }
}
