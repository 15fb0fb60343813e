/* Stands in for Minecraft (not its code): packs data registries for sending to a client. */
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.repository.KnownPack;

/** Registry entries in their network form. */
public final class RegistrySynchronization {
    private RegistrySynchronization() {
    }

    /**
     * Every synchronized registry present in the access, its entries in id order with their data.
     * This stand-in writes data for every entry, whatever packs the client knows.
     */
    public static void packRegistries(DynamicOps<Tag> ops, RegistryAccess registries, Set<KnownPack> knownPacks,
                                      BiConsumer<ResourceKey<? extends Registry<?>>, List<PackedRegistryEntry>> output) {
        for (RegistryDataLoader.RegistryData<?> data : RegistryDataLoader.SYNCHRONIZED_REGISTRIES) {
            pack(ops, registries, data, output);
        }
    }

    private static <T> void pack(DynamicOps<Tag> ops, RegistryAccess registries, RegistryDataLoader.RegistryData<T> data,
                                 BiConsumer<ResourceKey<? extends Registry<?>>, List<PackedRegistryEntry>> output) {
        registries.<T>lookup(data.key()).ifPresent(registry -> {
            List<PackedRegistryEntry> entries = new ArrayList<>();
            registry.listElements().forEach(holder -> entries.add(new PackedRegistryEntry(holder.key().identifier(),
                    Optional.of(data.elementCodec().encodeStart(ops, holder.value()).getOrThrow()))));
            output.accept(data.key(), List.copyOf(entries));
        });
    }

    /** An entry's name and, unless the client already knows it, its data. */
    public record PackedRegistryEntry(Identifier id, Optional<Tag> data) {
    }
}
