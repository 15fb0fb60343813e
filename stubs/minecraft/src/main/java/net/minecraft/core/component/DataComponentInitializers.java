/* Stands in for Minecraft (not its code): default components of registry entries, built per registry set. */
package net.minecraft.core.component;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;

/** Default components per entry key (for items), applied to the holders of a given registry set. */
public final class DataComponentInitializers {
    private final Map<ResourceKey<?>, Function<HolderLookup.Provider, DataComponentMap.Builder>> initializers =
            new LinkedHashMap<>();

    public void add(ResourceKey<?> key, Function<HolderLookup.Provider, DataComponentMap.Builder> initializer) {
        initializers.put(key, initializer);
    }

    private Map<ResourceKey<?>, DataComponentMap.Builder> runInitializers(HolderLookup.Provider registries) {
        Map<ResourceKey<?>, DataComponentMap.Builder> builders = new LinkedHashMap<>();
        initializers.forEach((key, initializer) -> builders.put(key, initializer.apply(registries)));
        return builders;
    }

    /** Components to bind to the holders of the given registries; each applies when asked. */
    public List<PendingComponents> build(HolderLookup.Provider registries) {
        List<PendingComponents> pending = new ArrayList<>();
        runInitializers(registries).forEach((key, builder) -> {
            DataComponentMap components = builder.build();
            pending.add(() -> bind(registries, key, components));
        });
        return pending;
    }

    private static <T> void bind(HolderLookup.Provider registries, ResourceKey<T> key, DataComponentMap components) {
        registries.lookupOrThrow(key.registryKey()).getOrThrow(key).bindComponents(components);
    }

    /** Components waiting to be bound. */
    @FunctionalInterface
    public interface PendingComponents {
        void apply();
    }
}
