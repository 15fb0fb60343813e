/* Stands in for Minecraft (not its code): a set of registries looked up by registry key. */
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;

/** All registries a client knows at one time. */
public interface RegistryAccess extends HolderLookup.Provider {
    <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key);

    Stream<RegistryEntry<?>> registries();

    @Override
    default <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    default Stream<HolderLookup.RegistryLookup<?>> listRegistries() {
        return registries().map(RegistryEntry::value);
    }

    default Frozen freeze() {
        // Minecraft also freezes every registry while copying; this stub copies them as they are,
        // without freezing any.
        return new ImmutableRegistryAccess(registries());
    }

    /** Every registry held by a registry of registries, such as the built-in one. */
    static Frozen fromRegistryOfRegistries(Registry<? extends Registry<?>> registries) {
        return new ImmutableRegistryAccess(registries.stream().<Registry<?>>map(registry -> registry).toList());
    }

    /** A registry access whose set of registries no longer changes. */
    interface Frozen extends RegistryAccess {
    }

    /** One registry with its key. */
    record RegistryEntry<T>(ResourceKey<? extends Registry<T>> key, Registry<T> value) {
        static <T> RegistryEntry<T> of(Registry<T> registry) {
            return new RegistryEntry<>(registry.key(), registry);
        }
    }

    /** A fixed set of registries; later registries with the same key replace earlier ones. */
    class ImmutableRegistryAccess implements Frozen {
        private final Map<ResourceKey<? extends Registry<?>>, Registry<?>> registries = new LinkedHashMap<>();

        public ImmutableRegistryAccess(List<? extends Registry<?>> registries) {
            registries.forEach(registry -> this.registries.put(registry.key(), registry));
        }

        public ImmutableRegistryAccess(Stream<RegistryEntry<?>> registries) {
            registries.forEach(entry -> this.registries.put(entry.key(), entry.value()));
        }

        @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> key) {
            return Optional.ofNullable((Registry<E>) registries.get(key));
        }

        public Stream<RegistryEntry<?>> registries() {
            return registries.values().stream().map(RegistryEntry::of);
        }

        @Override
        public Frozen freeze() {
            return this;
        }
    }
}
