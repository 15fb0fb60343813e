/* Stands in for Minecraft (not its code): a reference to a registry value, with its tags and components. */
package net.minecraft.core;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** A value, either registered (a Reference) or standing alone (Direct). */
public interface Holder<T> {
    T value();

    Optional<ResourceKey<T>> unwrapKey();

    boolean is(TagKey<T> tag);

    Stream<TagKey<T>> tags();

    DataComponentMap components();

    default String getRegisteredName() {
        return unwrapKey().map(key -> key.identifier().toString()).orElse("[unregistered]");
    }

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    /** A value that belongs to no registry. */
    record Direct<T>(T value) implements Holder<T> {
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.empty();
        }

        public boolean is(TagKey<T> tag) {
            return false;
        }

        public Stream<TagKey<T>> tags() {
            return Stream.empty();
        }

        public DataComponentMap components() {
            return DataComponentMap.EMPTY;
        }
    }

    /** A registered value; its tags and components are bound after registration. */
    class Reference<T> implements Holder<T> {
        private final Type type;
        private final HolderOwner<T> owner;
        private final ResourceKey<T> key;
        private final T value;
        /**
         * Starts as an empty set, so before bindTags is called, is gives false and tags() is
         * empty; Minecraft's Reference throws IllegalStateException when its tags are read before
         * they are bound.
         */
        private Set<TagKey<T>> tags = Set.of();
        private DataComponentMap components;

        protected Reference(Type type, HolderOwner<T> owner, ResourceKey<T> key, T value) {
            this.type = type;
            this.owner = owner;
            this.key = key;
            this.value = value;
        }

        static <T> Reference<T> of(HolderOwner<T> owner, ResourceKey<T> key, T value) {
            return new Reference<>(Type.STAND_ALONE, owner, key, value);
        }

        public ResourceKey<T> key() {
            return key;
        }

        public T value() {
            return value;
        }

        public HolderOwner<T> owner() {
            return owner;
        }

        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.of(key);
        }

        public boolean is(TagKey<T> tag) {
            return tags.contains(tag);
        }

        public Stream<TagKey<T>> tags() {
            return tags.stream();
        }

        public void bindTags(Collection<TagKey<T>> tags) {
            this.tags = Set.copyOf(tags);
        }

        public void bindComponents(DataComponentMap components) {
            this.components = components;
        }

        public DataComponentMap components() {
            if (components == null) throw new IllegalStateException("Components not bound yet: " + key);
            return components;
        }

        @Override
        public String getRegisteredName() {
            return key.identifier().toString();
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }

        /** Kept for the constructor signature; both kinds behave alike here. */
        public enum Type { STAND_ALONE, INTRUSIVE }
    }
}
