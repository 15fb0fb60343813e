/* Stands in for Minecraft (not its code): builds data-driven registries from packs or the network. */
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.stream.Stream;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.RegistrySynchronization;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.minecraft.tags.TagLoader;
import net.minecraft.tags.TagNetworkSerialization;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.dimension.DimensionType;

/**
 * Loads data registries. A registry missing from the input is created empty; input for registries
 * not listed is ignored.
 */
public final class RegistryDataLoader {
    /** The data registries a server sends, with their element codecs. */
    public static final List<RegistryData<?>> SYNCHRONIZED_REGISTRIES = List.of(
            new RegistryData<>(Registries.BIOME, Biome.CODEC),
            new RegistryData<>(Registries.DIMENSION_TYPE, DimensionType.CODEC),
            new RegistryData<>(Registries.ENCHANTMENT, Enchantment.CODEC),
            new RegistryData<>(Registries.BANNER_PATTERN, BannerPattern.CODEC));

    private RegistryDataLoader() {
    }

    /** From packs: every element of each registry, in name order, then the packs' tags. */
    public static CompletableFuture<RegistryAccess.Frozen> load(ResourceManager resources,
                                                                 List<HolderLookup.RegistryLookup<?>> context,
                                                                 List<RegistryData<?>> registries, Executor executor) {
        // The executor is ignored: every element is read on the calling thread and the returned
        // future is already complete, whereas Minecraft runs the loading on that executor.
        return load(registries, context, new Loader() {
            public <T> void fill(RegistryData<T> data, MappedRegistry<T> registry, RegistryOps<?> ops) {
                resources.elements(data.key()).forEach((id, element) -> registry.register(ResourceKey.create(data.key(), id),
                        data.elementCodec().read(ops, element), RegistrationInfo.BUILT_IN));
                registry.bindTags(TagLoader.resolve(registry, resources.tags(data.key())));
            }
        });
    }

    /** From the network: the sent entries in order; entries without data come from the resources. */
    public static CompletableFuture<RegistryAccess.Frozen> load(
            Map<ResourceKey<? extends Registry<?>>, NetworkedRegistryData> sent, ResourceProvider resources,
            List<HolderLookup.RegistryLookup<?>> context, List<RegistryData<?>> registries, Executor executor) {
        return load(registries, context, new Loader() {
            public <T> void fill(RegistryData<T> data, MappedRegistry<T> registry, RegistryOps<?> ops) {
                NetworkedRegistryData input = sent.get(data.key());
                if (input == null) return;
                for (RegistrySynchronization.PackedRegistryEntry entry : input.elements()) {
                    Object plain = entry.data().<Object>map(NbtOps.INSTANCE::plain)
                            .orElseGet(() -> resources.elements(data.key()).get(entry.id()));
                    if (plain == null) throw new IllegalStateException("Missing data for " + data.key().identifier() + "/" + entry.id());
                    // Every element is registered with built-in registration info. Minecraft
                    // instead derives that info from where the element came from, such as its pack
                    // or the network.
                    registry.register(ResourceKey.create(data.key(), entry.id()), data.elementCodec().read(ops, plain),
                            RegistrationInfo.BUILT_IN);
                }
                registry.bindTags(input.tags().resolve(registry).tags());
            }
        });
    }

    private static CompletableFuture<RegistryAccess.Frozen> load(List<RegistryData<?>> registries,
                                                                  List<HolderLookup.RegistryLookup<?>> context, Loader loader) {
        List<MappedRegistry<?>> loaded = new ArrayList<>();
        for (RegistryData<?> data : registries) loaded.add(new MappedRegistry<>(data.key(), Lifecycle.stable()));
        List<HolderLookup.RegistryLookup<?>> lookups = new ArrayList<>(context);
        lookups.addAll(loaded);
        RegistryOps<?> ops = RegistryOps.create(NbtOps.INSTANCE, provider(lookups));
        // The first failing element ends the whole load with a failed future. Minecraft instead
        // gathers the errors of all elements and reports them together.
        try {
            for (int i = 0; i < registries.size(); i++) fill(loader, registries.get(i), loaded.get(i), ops);
        } catch (RuntimeException failure) {
            return CompletableFuture.failedFuture(failure);
        }
        loaded.forEach(MappedRegistry::freeze);
        return CompletableFuture.completedFuture(new RegistryAccess.ImmutableRegistryAccess(loaded).freeze());
    }

    @SuppressWarnings("unchecked")
    private static <T> void fill(Loader loader, RegistryData<T> data, MappedRegistry<?> registry, RegistryOps<?> ops) {
        loader.fill(data, (MappedRegistry<T>) registry, ops);
    }

    private static HolderLookup.Provider provider(List<HolderLookup.RegistryLookup<?>> lookups) {
        return new HolderLookup.Provider() {
            public Stream<HolderLookup.RegistryLookup<?>> listRegistries() {
                return lookups.stream();
            }

            @SuppressWarnings("unchecked")
            public <T> Optional<? extends HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
                return lookups.stream().filter(lookup -> lookup.key().equals(key))
                        .map(lookup -> (HolderLookup.RegistryLookup<T>) lookup).reduce((first, later) -> later);
            }
        };
    }

    private interface Loader {
        <T> void fill(RegistryData<T> data, MappedRegistry<T> registry, RegistryOps<?> ops);
    }

    /** A data registry and its element codec. */
    public record RegistryData<T>(ResourceKey<? extends Registry<T>> key, Codec<T> elementCodec) {
    }

    /** One registry as sent: its entries and its tags. */
    public record NetworkedRegistryData(List<RegistrySynchronization.PackedRegistryEntry> elements,
                                        TagNetworkSerialization.NetworkPayload tags) {
    }
}
