/* Stands in for Minecraft (not its code): an NBT value. */
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** One NBT value; ids follow the NBT format (1 byte ... 12 long array, 0 end). */
public interface Tag {
    byte TAG_END = 0, TAG_BYTE = 1, TAG_SHORT = 2, TAG_INT = 3, TAG_LONG = 4, TAG_FLOAT = 5, TAG_DOUBLE = 6,
            TAG_BYTE_ARRAY = 7, TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10, TAG_INT_ARRAY = 11, TAG_LONG_ARRAY = 12;

    byte getId();

    void write(DataOutput out) throws IOException;

    /** Reads the payload of a tag whose id was already read. */
    static Tag read(byte id, DataInput in, int depth) throws IOException {
        if (depth > 512) throw new IOException("NBT tree too deep");
        return switch (id) {
            case TAG_BYTE -> new ValueTag(id, in.readByte());
            case TAG_SHORT -> new ValueTag(id, in.readShort());
            case TAG_INT -> new ValueTag(id, in.readInt());
            case TAG_LONG -> new ValueTag(id, in.readLong());
            case TAG_FLOAT -> new ValueTag(id, in.readFloat());
            case TAG_DOUBLE -> new ValueTag(id, in.readDouble());
            case TAG_STRING -> new ValueTag(id, in.readUTF());
            case TAG_BYTE_ARRAY -> {
                byte[] values = new byte[length(in)];
                in.readFully(values);
                yield new ValueTag(id, values);
            }
            case TAG_INT_ARRAY -> {
                int[] values = new int[length(in)];
                for (int i = 0; i < values.length; i++) values[i] = in.readInt();
                yield new ValueTag(id, values);
            }
            case TAG_LONG_ARRAY -> {
                long[] values = new long[length(in)];
                for (int i = 0; i < values.length; i++) values[i] = in.readLong();
                yield new ValueTag(id, values);
            }
            case TAG_LIST -> {
                byte type = in.readByte();
                int size = length(in);
                List<Tag> values = new ArrayList<>(size);
                for (int i = 0; i < size; i++) values.add(read(type, in, depth + 1));
                yield new ListTag(values);
            }
            case TAG_COMPOUND -> {
                CompoundTag compound = new CompoundTag();
                for (byte type; (type = in.readByte()) != TAG_END; ) {
                    String name = in.readUTF();
                    compound.put(name, read(type, in, depth + 1));
                }
                yield compound;
            }
            default -> throw new IOException("Invalid NBT tag id " + id);
        };
    }

    private static int length(DataInput in) throws IOException {
        int length = in.readInt();
        // Each array or list length is capped at 1 << 24 here, while Minecraft instead charges
        // read sizes against a byte quota.
        if (length < 0 || length > 1 << 24) throw new IOException("Invalid NBT length " + length);
        return length;
    }
}
