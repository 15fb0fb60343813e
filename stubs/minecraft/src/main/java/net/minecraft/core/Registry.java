/* Stands in for Minecraft (not its code): a registry of named, numbered values. */
package net.minecraft.core;

import java.util.Iterator;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Named values with stable numeric ids (their registration order). */
public interface Registry<T> extends IdMap<T>, HolderLookup.RegistryLookup<T> {
    ResourceKey<? extends Registry<T>> key();

    Identifier getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    Optional<Holder.Reference<T>> get(int id);

    Optional<Holder.Reference<T>> get(Identifier id);

    T getValue(Identifier id);

    T getValue(ResourceKey<T> key);

    boolean containsKey(Identifier id);

    boolean containsKey(ResourceKey<T> key);

    Set<Identifier> keySet();

    Holder<T> wrapAsHolder(T value);

    Optional<RegistrationInfo> registrationInfo(ResourceKey<T> key);

    default T getValueOrThrow(ResourceKey<T> key) {
        T value = getValue(key);
        if (value == null) throw new IllegalStateException("Missing key in " + key() + ": " + key);
        return value;
    }

    default Stream<T> stream() {
        return listElements().map(Holder.Reference::value);
    }

    /** Holders by the ids of their values, as biome paletted containers need. */
    default IdMap<Holder<T>> asHolderIdMap() {
        Registry<T> registry = this;
        return new IdMap<>() {
            public int getId(Holder<T> holder) {
                return registry.getId(holder.value());
            }

            public Holder<T> byId(int id) {
                return registry.get(id).orElse(null);
            }

            public int size() {
                return registry.size();
            }

            public Iterator<Holder<T>> iterator() {
                return registry.listElements().<Holder<T>>map(holder -> holder).iterator();
            }
        };
    }

    /** Tags read from a data pack, bound to their registry when applied. */
    interface PendingTags<T> {
        void apply();
    }
}
