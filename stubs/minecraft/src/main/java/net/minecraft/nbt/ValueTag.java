/* Stands in for Minecraft (not its code): NBT numbers, strings and arrays. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

/** A non-container NBT value; arrays compare by content. */
public record ValueTag(byte getId, Object value) implements Tag {
    public void write(DataOutput out) throws IOException {
        switch (value) {
            case Byte b -> out.writeByte(b);
            case Short s -> out.writeShort(s);
            case Integer i -> out.writeInt(i);
            case Long l -> out.writeLong(l);
            case Float f -> out.writeFloat(f);
            case Double d -> out.writeDouble(d);
            case String s -> out.writeUTF(s);
            case byte[] bytes -> {
                out.writeInt(bytes.length);
                out.write(bytes);
            }
            case int[] ints -> {
                out.writeInt(ints.length);
                for (int i : ints) out.writeInt(i);
            }
            case long[] longs -> {
                out.writeInt(longs.length);
                for (long l : longs) out.writeLong(l);
            }
            default -> throw new IOException("not an NBT value: " + value);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ValueTag tag && tag.getId == getId && Objects.deepEquals(value, tag.value);
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(new Object[] {value});
    }

    @Override
    public String toString() {
        return switch (value) {
            case Byte b -> b + "b";
            case Short s -> s + "s";
            case Long l -> l + "L";
            case Float f -> f + "f";
            case Double d -> d + "d";
            case String s -> '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
            // Elements print with a comma and space and no suffix; Minecraft's SNBT gives
            // [B;1B,2B] instead.
            case byte[] bytes -> "[B;" + Arrays.toString(bytes).replace("[", "").replace("]", "") + "]";
            case int[] ints -> "[I;" + Arrays.toString(ints).replace("[", "").replace("]", "") + "]";
            case long[] longs -> "[L;" + Arrays.toString(longs).replace("[", "").replace("]", "") + "]";
            default -> String.valueOf(value);
        };
    }
}
