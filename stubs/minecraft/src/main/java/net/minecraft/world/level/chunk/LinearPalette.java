/* Stands in for Minecraft (not its code): a palette listing the values a container uses. */
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.IdMap;
import net.minecraft.network.FriendlyByteBuf;

/** Up to 2^bits values, written as a count and their global ids. */
public class LinearPalette<T> implements Palette<T> {
    private final IdMap<T> registry;
    private final int capacity;
    private final List<T> values = new ArrayList<>();

    public LinearPalette(IdMap<T> registry, int bits) {
        this.registry = registry;
        this.capacity = 1 << bits;
    }

    public int idFor(T value) {
        int index = values.indexOf(value);
        if (index >= 0) return index;
        // A full palette gives -1 so the container grows itself; Minecraft's palette calls its
        // resize handler here instead.
        if (values.size() >= capacity) return -1;
        values.add(value);
        return values.size() - 1;
    }

    public T valueFor(int index) {
        if (index < 0 || index >= values.size()) throw new MissingPaletteEntryException(index);
        return values.get(index);
    }

    public int getSize() {
        return values.size();
    }

    public void read(FriendlyByteBuf buffer) {
        values.clear();
        int size = buffer.readVarInt();
        if (size > capacity) throw new IllegalArgumentException("palette of " + size + " exceeds " + capacity);
        for (int i = 0; i < size; i++) {
            int id = buffer.readVarInt();
            T value = registry.byId(id);
            if (value == null) throw new MissingPaletteEntryException(id);
            values.add(value);
        }
    }

    public void write(FriendlyByteBuf buffer) {
        buffer.writeVarInt(values.size());
        for (T value : values) buffer.writeVarInt(registry.getId(value));
    }

    public int getSerializedSize() {
        int size = SingleValuePalette.varIntSize(values.size());
        for (T value : values) size += SingleValuePalette.varIntSize(registry.getId(value));
        return size;
    }

    public Palette<T> copy() {
        LinearPalette<T> copy = new LinearPalette<>(registry, Integer.numberOfTrailingZeros(capacity));
        copy.values.addAll(values);
        return copy;
    }
}
