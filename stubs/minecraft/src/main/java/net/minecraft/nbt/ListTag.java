/* Stands in for Minecraft (not its code): an NBT list. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

/** A list of NBT values of one type. */
public record ListTag(List<Tag> values) implements Tag {
    /**
     * Fixed here, unlike Minecraft's ListTag, which is mutable.
     */
    public ListTag {
        values = List.copyOf(values);
    }

    public byte getId() {
        return TAG_LIST;
    }

    public void write(DataOutput out) throws IOException {
        byte type = values.isEmpty() ? TAG_END : values.getFirst().getId();
        for (Tag value : values) {
            if (value.getId() != type) throw new IOException("mixed NBT list");
        }
        out.writeByte(type);
        out.writeInt(values.size());
        for (Tag value : values) value.write(out);
    }

    @Override
    public String toString() {
        return values.stream().map(String::valueOf).collect(Collectors.joining(",", "[", "]"));
    }
}
