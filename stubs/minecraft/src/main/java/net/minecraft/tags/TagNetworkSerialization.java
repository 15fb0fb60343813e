/* Stands in for Minecraft (not its code): tags in their network form. */
package net.minecraft.tags;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

/** Tags as lists of registry ids. */
public final class TagNetworkSerialization {
    private TagNetworkSerialization() {
    }

    /** One registry's tags: tag name to entry ids. Network form: a counted map of identifier to id list. */
    public static final class NetworkPayload {
        public static final NetworkPayload EMPTY = new NetworkPayload(Map.of());
        private final Map<Identifier, IntList> tags;

        NetworkPayload(Map<Identifier, IntList> tags) {
            this.tags = tags;
        }

        public static NetworkPayload read(FriendlyByteBuf buffer) {
            return new NetworkPayload(buffer.readMap(FriendlyByteBuf::readIdentifier, FriendlyByteBuf::readIntIdList));
        }

        public void write(FriendlyByteBuf buffer) {
            buffer.writeMap(tags, FriendlyByteBuf::writeIdentifier, FriendlyByteBuf::writeIntIdList);
        }

        /** The tags with ids turned into the registry's holders; an unknown id fails. */
        public <T> TagLoader.LoadResult<T> resolve(Registry<T> registry) {
            Map<TagKey<T>, List<Holder<T>>> resolved = new LinkedHashMap<>();
            tags.forEach((name, ids) -> {
                List<Holder<T>> holders = new ArrayList<>(ids.size());
                ids.forEach(id -> holders.add(registry.get(id).orElseThrow(
                        () -> new IllegalArgumentException("Unknown id " + id + " in tag " + name + " of " + registry.key()))));
                resolved.put(TagKey.create(registry.key(), name), List.copyOf(holders));
            });
            return new TagLoader.LoadResult<>(registry.key(), resolved);
        }
    }
}
