/* Stands in for Minecraft (not its code): an NBT compound. */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** Named NBT values, in insertion order. */
public final class CompoundTag implements Tag {
    /**
     * Keys keep insertion order here, while Minecraft's CompoundTag uses a hash map whose key
     * order is not set.
     */
    private final Map<String, Tag> values = new LinkedHashMap<>();

    public byte getId() {
        return TAG_COMPOUND;
    }

    public Tag put(String name, Tag value) {
        return values.put(name, value);
    }

    public Tag get(String name) {
        return values.get(name);
    }

    public Tag remove(String name) {
        return values.remove(name);
    }

    public boolean contains(String name) {
        return values.containsKey(name);
    }

    public Set<String> keySet() {
        return values.keySet();
    }

    public int size() {
        return values.size();
    }

    public void putString(String name, String value) {
        put(name, new ValueTag(TAG_STRING, value));
    }

    public void putInt(String name, int value) {
        put(name, new ValueTag(TAG_INT, value));
    }

    /**
     * This copy is shallow, so nested compounds stay shared, while Minecraft's copy copies each
     * value deeply.
     */
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        copy.values.putAll(values);
        return copy;
    }

    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> entry : values.entrySet()) {
            out.writeByte(entry.getValue().getId());
            out.writeUTF(entry.getKey());
            entry.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag tag && values.equals(tag.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.entrySet().stream().map(entry -> entry.getKey() + ":" + entry.getValue())
                .collect(Collectors.joining(",", "{", "}"));
    }
}
