/* Stands in for Minecraft (not its code): a byte buffer with the protocol's primitive encodings. */
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.DuplicatedByteBuf;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.codec.StreamDecoder;
import net.minecraft.network.codec.StreamEncoder;
import net.minecraft.resources.Identifier;

/**
 * A view of a netty buffer (sharing its content, reference count and, from creation on, keeping
 * its own indices) with VarInts, strings, identifiers, network NBT and the like.
 */
@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends DuplicatedByteBuf {
    /**
     * Reading or writing here moves only this view's indices, while Minecraft's FriendlyByteBuf
     * forwards each call to its source buffer, so there the source's indices move too.
     */
    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }

    public static int readVarInt(ByteBuf buffer) {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalArgumentException("VarInt too big");
            byte next = buffer.readByte();
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) return value;
        }
    }

    public static void writeVarInt(ByteBuf buffer, int value) {
        while ((value & ~0x7F) != 0) {
            buffer.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        buffer.writeByte(value);
    }

    public int readVarInt() {
        return readVarInt(this);
    }

    public FriendlyByteBuf writeVarInt(int value) {
        writeVarInt(this, value);
        return this;
    }

    public long readVarLong() {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) throw new IllegalArgumentException("VarLong too big");
            byte next = readByte();
            value |= (long) (next & 0x7F) << shift;
            if ((next & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf writeVarLong(long value) {
        while ((value & ~0x7FL) != 0) {
            writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte((int) value);
        return this;
    }

    public String readUtf() {
        int length = readVarInt();
        // Only the remaining bytes bound the length here, while Minecraft's readUtf also rejects
        // strings over its maximum of 32767 characters.
        if (length < 0 || length > readableBytes()) throw new IllegalArgumentException("bad string length " + length);
        String value = toString(readerIndex(), length, StandardCharsets.UTF_8);
        skipBytes(length);
        return value;
    }

    public FriendlyByteBuf writeUtf(String value) {
        // There is no length limit here, while Minecraft's writeUtf throws for strings over 32767
        // characters.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public Identifier readIdentifier() {
        return Identifier.parse(readUtf());
    }

    public FriendlyByteBuf writeIdentifier(Identifier id) {
        return writeUtf(id.toString());
    }

    public BlockPos readBlockPos() {
        return BlockPos.of(readLong());
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        writeLong(pos.asLong());
        return this;
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }

    public FriendlyByteBuf writeUUID(UUID uuid) {
        writeLong(uuid.getMostSignificantBits());
        writeLong(uuid.getLeastSignificantBits());
        return this;
    }

    /** Network NBT: a type byte, then the nameless payload; an end tag reads as null. */
    public Tag readNbtTag() {
        try {
            DataInputStream in = new DataInputStream(new ByteBufInputStream(this));
            byte type = in.readByte();
            // There is no byte budget here, so only the depth limit and length checks in Tag.read
            // apply, while Minecraft counts the bytes of network NBT against a fixed quota and
            // fails past it.
            return type == Tag.TAG_END ? null : Tag.read(type, in, 0);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    public CompoundTag readNbt() {
        Tag tag = readNbtTag();
        if (tag != null && !(tag instanceof CompoundTag)) throw new IllegalArgumentException("not a compound: " + tag);
        return (CompoundTag) tag;
    }

    public FriendlyByteBuf writeNbt(Tag tag) {
        try {
            DataOutputStream out = new DataOutputStream(new ByteBufOutputStream(this));
            if (tag == null) {
                out.writeByte(Tag.TAG_END);
            } else {
                out.writeByte(tag.getId());
                tag.write(out);
            }
            return this;
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    public IntList readIntIdList() {
        int size = readVarInt();
        IntList ids = new IntArrayList(size);
        for (int i = 0; i < size; i++) ids.add(readVarInt());
        return ids;
    }

    public void writeIntIdList(IntList ids) {
        writeVarInt(ids.size());
        ids.forEach(id -> writeVarInt(id));
    }

    public <T, B extends FriendlyByteBuf> List<T> readList(StreamDecoder<? super B, T> reader) {
        int size = readVarInt();
        if (size < 0 || size > readableBytes()) throw new IllegalArgumentException("bad list size " + size);
        List<T> values = new ArrayList<>(size);
        @SuppressWarnings("unchecked") B self = (B) this;
        for (int i = 0; i < size; i++) values.add(reader.decode(self));
        return values;
    }

    public <T, B extends FriendlyByteBuf> void writeCollection(Collection<T> values, StreamEncoder<? super B, T> writer) {
        writeVarInt(values.size());
        @SuppressWarnings("unchecked") B self = (B) this;
        for (T value : values) writer.encode(self, value);
    }

    public <K, V> Map<K, V> readMap(StreamDecoder<? super FriendlyByteBuf, K> keys,
                                    StreamDecoder<? super FriendlyByteBuf, V> values) {
        int size = readVarInt();
        // Entries keep wire order here, while Minecraft's readMap fills a hash map whose order is
        // not set.
        Map<K, V> map = new LinkedHashMap<>();
        for (int i = 0; i < size; i++) map.put(keys.decode(this), values.decode(this));
        return map;
    }

    public <K, V> void writeMap(Map<K, V> map, StreamEncoder<? super FriendlyByteBuf, K> keys,
                                StreamEncoder<? super FriendlyByteBuf, V> values) {
        writeVarInt(map.size());
        map.forEach((key, value) -> {
            keys.encode(this, key);
            values.encode(this, value);
        });
    }

    public <T, B extends FriendlyByteBuf> Optional<T> readOptional(StreamDecoder<? super B, T> reader) {
        @SuppressWarnings("unchecked") B self = (B) this;
        return readBoolean() ? Optional.of(reader.decode(self)) : Optional.empty();
    }

    public <T, B extends FriendlyByteBuf> void writeOptional(Optional<T> value, StreamEncoder<? super B, T> writer) {
        writeBoolean(value.isPresent());
        @SuppressWarnings("unchecked") B self = (B) this;
        value.ifPresent(present -> writer.encode(self, present));
    }

    @Override
    public FriendlyByteBuf readBytes(byte[] destination) {
        super.readBytes(destination);
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(int index, byte[] destination) {
        super.getBytes(index, destination);
        return this;
    }
}
