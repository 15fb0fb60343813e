/* Stands in for PacketEvents (not its code): building the registries a server synchronises in configuration. */
package com.github.retrooper.packetevents.util.mappings;

import com.github.retrooper.packetevents.protocol.item.banner.BannerPatterns;
import com.github.retrooper.packetevents.protocol.item.enchantment.type.EnchantmentTypes;
import com.github.retrooper.packetevents.protocol.mapper.MappedEntity;
import com.github.retrooper.packetevents.protocol.world.clock.WorldClock;
import com.github.retrooper.packetevents.protocol.world.dimension.DimensionType;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.configuration.server.WrapperConfigServerRegistryData.RegistryElement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The synchronised registries this stand-in models: dimension types, enchantments, banner patterns, clocks. */
public final class SynchronizedRegistriesHandler {

    /** Makes one entry from its name, network id and NBT data (null when the client has it from a known pack). */
    @FunctionalInterface
    public interface EntryFactory<T> {
        T create(ResourceLocation name, int id, Object data);
    }

    /**
     * Only these four registries are built here. Any other key gives null, though PacketEvents
     * builds more, such as biomes and chat types.
     */
    private static final Map<ResourceLocation, RegistryEntry<?>> ENTRIES = Map.of(
        ResourceLocation.minecraft("dimension_type"), new RegistryEntry<>("dimension_type", DimensionType::of),
        ResourceLocation.minecraft("enchantment"), new RegistryEntry<>("enchantment", EnchantmentTypes::of),
        ResourceLocation.minecraft("banner_pattern"), new RegistryEntry<>("banner_pattern", BannerPatterns::of),
        ResourceLocation.minecraft("world_clock"), new RegistryEntry<>("world_clock",
            (name, id, data) -> new WorldClock(name, id)));

    private SynchronizedRegistriesHandler() {
    }

    /** The builder of a synchronised registry, or null for a registry this stand-in does not model. */
    public static RegistryEntry<?> getRegistryEntry(ResourceLocation key) {
        return ENTRIES.get(key);
    }

    /** Builds one synchronised registry. */
    public static final class RegistryEntry<T extends MappedEntity> {
        private final ResourceLocation key;
        private final EntryFactory<T> factory;

        RegistryEntry(String key, EntryFactory<T> factory) {
            this.key = ResourceLocation.minecraft(key);
            this.factory = factory;
        }

        /** The registry of those elements, ids in element order. */
        public IRegistry<T> createFromElements(List<RegistryElement> elements, PacketWrapper<?> packet) {
            List<T> entries = new ArrayList<>();
            // The packet argument is ignored here, and null data reaches the factory unchanged.
            for (RegistryElement element : elements) entries.add(factory.create(element.getId(), entries.size(), element.getData()));
            return new SimpleRegistry<>(key, entries);
        }
    }
}
