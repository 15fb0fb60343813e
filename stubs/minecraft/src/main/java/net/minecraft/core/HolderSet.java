/* Stands in for Minecraft (not its code): a set of holders, either listed or named by a tag. */
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.tags.TagKey;

/** Holders listed directly, or the contents of a tag. */
public interface HolderSet<T> extends Iterable<Holder<T>> {
    List<Holder<T>> contents();

    default Stream<Holder<T>> stream() {
        return contents().stream();
    }

    default int size() {
        return contents().size();
    }

    default Iterator<Holder<T>> iterator() {
        return contents().iterator();
    }

    default Optional<TagKey<T>> unwrapKey() {
        return Optional.empty();
    }

    static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) {
        return new Direct<>(List.copyOf(holders));
    }

    /** A listed set. */
    record Direct<T>(List<Holder<T>> contents) implements HolderSet<T> {
    }

    /** The contents of one tag, bound when tags are loaded. */
    final class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private List<Holder<T>> contents;

        /**
         * Contents are fixed at construction, where Minecraft binds them later and throws on
         * access to an unbound tag.
         */
        public Named(TagKey<T> key, List<? extends Holder<T>> contents) {
            this.key = key;
            this.contents = List.copyOf(contents);
        }

        public TagKey<T> key() {
            return key;
        }

        public List<Holder<T>> contents() {
            return contents;
        }

        @Override
        public Optional<TagKey<T>> unwrapKey() {
            return Optional.of(key);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Named<?> named && key.equals(named.key) && contents.equals(named.contents);
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }
    }
}
