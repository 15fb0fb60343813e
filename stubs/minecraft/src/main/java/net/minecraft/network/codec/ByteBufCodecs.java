/* Stands in for Minecraft (not its code): network codecs for common values and registry references. */
package net.minecraft.network.codec;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** Reusable network codecs. */
public final class ByteBufCodecs {
    public static final StreamCodec<FriendlyByteBuf, Boolean> BOOL =
            StreamCodec.of(FriendlyByteBuf::writeBoolean, FriendlyByteBuf::readBoolean);
    public static final StreamCodec<FriendlyByteBuf, Byte> BYTE =
            StreamCodec.<FriendlyByteBuf, Byte>of((buffer, value) -> buffer.writeByte(value), buffer -> buffer.readByte());
    public static final StreamCodec<FriendlyByteBuf, Integer> VAR_INT =
            StreamCodec.of((buffer, value) -> buffer.writeVarInt(value), buffer -> buffer.readVarInt());
    public static final StreamCodec<FriendlyByteBuf, Long> VAR_LONG =
            StreamCodec.of(FriendlyByteBuf::writeVarLong, FriendlyByteBuf::readVarLong);
    public static final StreamCodec<FriendlyByteBuf, Float> FLOAT =
            StreamCodec.of(FriendlyByteBuf::writeFloat, FriendlyByteBuf::readFloat);
    public static final StreamCodec<FriendlyByteBuf, String> STRING_UTF8 =
            StreamCodec.of(FriendlyByteBuf::writeUtf, FriendlyByteBuf::readUtf);
    public static final StreamCodec<FriendlyByteBuf, Identifier> IDENTIFIER =
            StreamCodec.of(FriendlyByteBuf::writeIdentifier, FriendlyByteBuf::readIdentifier);

    private ByteBufCodecs() {
    }

    public static <B extends FriendlyByteBuf, V> StreamCodec<B, List<V>> list(StreamCodec<? super B, V> element) {
        return StreamCodec.of((buffer, values) -> {
            buffer.writeVarInt(values.size());
            for (V value : values) element.encode(buffer, value);
        }, buffer -> {
            int size = buffer.readVarInt();
            if (size < 0 || size > buffer.readableBytes()) throw new IllegalArgumentException("bad list size " + size);
            V[] values = newArray(size);
            for (int i = 0; i < size; i++) values[i] = element.decode(buffer);
            // Decoded lists are immutable and reject null elements, while Minecraft's list codecs
            // fill a mutable ArrayList.
            return List.of(values);
        });
    }

    @SafeVarargs
    private static <V> V[] newArray(int size, V... empty) {
        return java.util.Arrays.copyOf(empty, size);
    }

    public static <B extends FriendlyByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<? super B, V> value) {
        return StreamCodec.of((buffer, optional) -> {
            buffer.writeBoolean(optional.isPresent());
            optional.ifPresent(present -> value.encode(buffer, present));
        }, buffer -> buffer.readBoolean() ? Optional.of(value.decode(buffer)) : Optional.empty());
    }

    public static <T> Registry<T> registry(RegistryFriendlyByteBuf buffer, ResourceKey<? extends Registry<T>> key) {
        return buffer.registryAccess().lookupOrThrow(key);
    }

    /** A registered value by its numeric id. */
    public static <T> StreamCodec<RegistryFriendlyByteBuf, Holder<T>> holderRegistry(ResourceKey<? extends Registry<T>> key) {
        return StreamCodec.of((buffer, holder) -> buffer.writeVarInt(id(buffer, key, holder)),
                buffer -> byId(buffer, key, buffer.readVarInt()));
    }

    /** A registered value as id + 1, or 0 followed by the value itself. */
    public static <T> StreamCodec<RegistryFriendlyByteBuf, Holder<T>> holder(
            ResourceKey<? extends Registry<T>> key, StreamCodec<? super RegistryFriendlyByteBuf, T> direct) {
        return StreamCodec.of((buffer, holder) -> {
            if (holder instanceof Holder.Reference<T>) {
                buffer.writeVarInt(id(buffer, key, holder) + 1);
            } else {
                buffer.writeVarInt(0);
                direct.encode(buffer, holder.value());
            }
        }, buffer -> {
            int id = buffer.readVarInt();
            return id == 0 ? Holder.direct(direct.decode(buffer)) : byId(buffer, key, id - 1);
        });
    }

    /** A tag (0 then its name) or a list (size + 1 then ids). */
    public static <T> StreamCodec<RegistryFriendlyByteBuf, HolderSet<T>> holderSet(ResourceKey<? extends Registry<T>> key) {
        return StreamCodec.of((buffer, set) -> {
            if (set.unwrapKey().isPresent()) {
                buffer.writeVarInt(0);
                buffer.writeIdentifier(set.unwrapKey().get().location());
            } else {
                buffer.writeVarInt(set.size() + 1);
                for (Holder<T> holder : set) buffer.writeVarInt(id(buffer, key, holder));
            }
        }, buffer -> {
            int size = buffer.readVarInt() - 1;
            if (size == -1) {
                TagKey<T> tag = TagKey.create(key, buffer.readIdentifier());
                return registry(buffer, key).get(tag).<HolderSet<T>>map(set -> set)
                        .orElseGet(() -> new HolderSet.Named<>(tag, List.of()));
            }
            Holder<T>[] holders = newArray(size);
            for (int i = 0; i < size; i++) holders[i] = byId(buffer, key, buffer.readVarInt());
            return HolderSet.direct(List.of(holders));
        });
    }

    private static <T> int id(RegistryFriendlyByteBuf buffer, ResourceKey<? extends Registry<T>> key, Holder<T> holder) {
        int id = registry(buffer, key).getId(holder.value());
        if (id < 0) throw new IllegalArgumentException("Can't find id for " + holder + " in " + key.identifier());
        return id;
    }

    private static <T> Holder<T> byId(RegistryFriendlyByteBuf buffer, ResourceKey<? extends Registry<T>> key, int id) {
        return registry(buffer, key).get(id)
                .orElseThrow(() -> new IllegalArgumentException("Unknown " + key.identifier() + " id " + id));
    }
}
