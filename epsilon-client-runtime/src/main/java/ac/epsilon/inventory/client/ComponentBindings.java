/*
 * Gives every holder in a frozen registry access its data components. It calls the private
 * initializer routine of the built-in component initializers through a method handle, which yields
 * one builder per resource key. Each builder is built into the matching holder, and then every
 * holder without a builder gets an empty map. The sound event registry is skipped in both passes,
 * so its holders get nothing here.
 */
package ac.epsilon.inventory.client;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentInitializers;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;

final class ComponentBindings {
    // Private DataComponentInitializers#runInitializers, reached through a private lookup
    private static final MethodHandle INITIALIZERS;

    static {
        try {
            MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(DataComponentInitializers.class,
                    MethodHandles.lookup());
            // The handle's type is exactly (DataComponentInitializers, HolderLookup.Provider) to
            // Map, so the later invokeExact call must cast both arguments to these static types or
            // it throws WrongMethodTypeException.
            INITIALIZERS = lookup.findVirtual(DataComponentInitializers.class, "runInitializers",
                    MethodType.methodType(Map.class, HolderLookup.Provider.class));
        } catch (ReflectiveOperationException failure) {
            throw new ExceptionInInitializerError(failure);
        }
    }

    private ComponentBindings() {
    }

    static void apply(RegistryAccess.Frozen access) {
        // The map is kept because the second pass uses its keys to tell which holders were already
        // bound.
        Map<ResourceKey<?>, DataComponentMap.Builder> builders = builders(access);
        builders.forEach((key, builder) -> {
            if (!key.isFor(Registries.SOUND_EVENT)) {
                bind(access, key, builder);
            }
        });
        // Every remaining holder without initializers gets an empty component map
        access.registries()
                .filter(registry -> registry.key() != Registries.SOUND_EVENT)
                .forEach(registry -> registry.value().listElements()
                        .filter(holder -> !builders.containsKey(holder.key()))
                        .forEach(holder -> holder.bindComponents(DataComponentMap.EMPTY)));
    }

    private static <T> void bind(RegistryAccess.Frozen access, ResourceKey<T> key, DataComponentMap.Builder builder) {
        // getOrThrow fails if the access lacks the key's registry or element, so a builder for an
        // unknown key aborts the whole pass.
        Holder.Reference<T> holder = access.lookupOrThrow(key.registryKey()).getOrThrow(key);
        holder.bindComponents(builder.build());
    }

    @SuppressWarnings("unchecked")
    private static Map<ResourceKey<?>, DataComponentMap.Builder> builders(RegistryAccess.Frozen access) {
        try {
            return (Map<ResourceKey<?>, DataComponentMap.Builder>) INITIALIZERS.invokeExact(
                    (DataComponentInitializers) BuiltInRegistries.DATA_COMPONENT_INITIALIZERS,
                    (HolderLookup.Provider) access);
        } catch (RuntimeException | Error failure) {
            throw failure;
        } catch (Throwable failure) {
            throw new IllegalStateException("could not initialize native components", failure);
        }
    }

}
