/* Stands in for PacketEvents (not its code): network NBT, read into and written from plain Java values. */
package com.github.retrooper.packetevents.protocol.nbt;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Network NBT: one type byte, then the payload of a nameless root tag (a lone 0 byte for none). Tags
 * become Byte, Short, Integer, Long, Float, Double, byte[], String, List, Map (in order), int[] and long[];
 * Boolean is written as a byte tag.
 */
public final class NBT {

    /**
     * Tags are plain Java values here, whereas PacketEvents' NBT is the abstract base of tag
     * classes such as NBTCompound and NBTString.
     */
    private NBT() {
    }

    /** Reads exactly one tag; null for the empty (end) tag. */
    public static Object read(ByteBuf buf) {
        // The read puts no limit on size or nesting depth, unlike PacketEvents, which bounds NBT
        // reads with a limiter.
        try {
            DataInput in = new ByteBufInputStream(buf);
            int type = in.readByte();
            return type == 0 ? null : read(in, type);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    public static void write(ByteBuf buf, Object tag) {
        try {
            DataOutput out = new ByteBufOutputStream(buf);
            out.writeByte(tag == null ? 0 : type(tag));
            if (tag != null) write(out, tag);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    private static Object read(DataInput in, int type) throws IOException {
        return switch (type) {
            case 1 -> in.readByte();
            case 2 -> in.readShort();
            case 3 -> in.readInt();
            case 4 -> in.readLong();
            case 5 -> in.readFloat();
            case 6 -> in.readDouble();
            case 7 -> {
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                yield bytes;
            }
            case 8 -> in.readUTF();
            case 9 -> {
                int element = in.readByte();
                int size = in.readInt();
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < size; i++) list.add(read(in, element));
                yield list;
            }
            case 10 -> {
                Map<String, Object> compound = new LinkedHashMap<>();
                for (int element; (element = in.readByte()) != 0; ) compound.put(in.readUTF(), read(in, element));
                yield compound;
            }
            case 11 -> {
                int[] ints = new int[in.readInt()];
                for (int i = 0; i < ints.length; i++) ints[i] = in.readInt();
                yield ints;
            }
            case 12 -> {
                long[] longs = new long[in.readInt()];
                for (int i = 0; i < longs.length; i++) longs[i] = in.readLong();
                yield longs;
            }
            default -> throw new IllegalArgumentException("NBT tag type " + type);
        };
    }

    private static int type(Object tag) {
        return switch (tag) {
            case Byte ignored -> 1;
            case Boolean ignored -> 1;
            case Short ignored -> 2;
            case Integer ignored -> 3;
            case Long ignored -> 4;
            case Float ignored -> 5;
            case Double ignored -> 6;
            case byte[] ignored -> 7;
            case String ignored -> 8;
            case List<?> ignored -> 9;
            case Map<?, ?> ignored -> 10;
            case int[] ignored -> 11;
            case long[] ignored -> 12;
            default -> throw new IllegalArgumentException("not an NBT value: " + tag.getClass());
        };
    }

    private static void write(DataOutput out, Object tag) throws IOException {
        switch (tag) {
            case Byte value -> out.writeByte(value);
            case Boolean value -> out.writeByte(value ? 1 : 0);
            case Short value -> out.writeShort(value);
            case Integer value -> out.writeInt(value);
            case Long value -> out.writeLong(value);
            case Float value -> out.writeFloat(value);
            case Double value -> out.writeDouble(value);
            case byte[] value -> {
                out.writeInt(value.length);
                out.write(value);
            }
            case String value -> out.writeUTF(value);
            case List<?> list -> {
                // An empty list is written with the end type, as vanilla does.
                out.writeByte(list.isEmpty() ? 0 : type(list.getFirst()));
                out.writeInt(list.size());
                for (Object element : list) write(out, element);
            }
            case Map<?, ?> compound -> {
                for (Map.Entry<?, ?> entry : compound.entrySet()) {
                    out.writeByte(type(entry.getValue()));
                    out.writeUTF((String) entry.getKey());
                    write(out, entry.getValue());
                }
                out.writeByte(0);
            }
            case int[] value -> {
                out.writeInt(value.length);
                for (int element : value) out.writeInt(element);
            }
            case long[] value -> {
                out.writeInt(value.length);
                for (long element : value) out.writeLong(element);
            }
            default -> throw new IllegalArgumentException("not an NBT value: " + tag.getClass());
        }
    }
}
