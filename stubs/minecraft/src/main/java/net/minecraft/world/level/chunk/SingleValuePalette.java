/* Stands in for Minecraft (not its code): a palette of one value. */
package net.minecraft.world.level.chunk;

import net.minecraft.core.IdMap;
import net.minecraft.network.FriendlyByteBuf;

/** One value, written as its global id. */
public class SingleValuePalette<T> implements Palette<T> {
    private final IdMap<T> registry;
    private T value;

    public SingleValuePalette(IdMap<T> registry, T value) {
        this.registry = registry;
        this.value = value;
    }

    public int idFor(T other) {
        if (value == null) value = other;
        // A value other than the held one gives -1 in this stub, unlike Minecraft, where the
        // palette's resize handler is asked to grow it and its result is returned.
        return value == other ? 0 : -1;
    }

    public T valueFor(int index) {
        if (index != 0 || value == null) throw new MissingPaletteEntryException(index);
        return value;
    }

    public int getSize() {
        return 1;
    }

    public void read(FriendlyByteBuf buffer) {
        int id = buffer.readVarInt();
        value = registry.byId(id);
        if (value == null) throw new MissingPaletteEntryException(id);
    }

    public void write(FriendlyByteBuf buffer) {
        buffer.writeVarInt(registry.getId(value));
    }

    public int getSerializedSize() {
        return varIntSize(registry.getId(value));
    }

    public Palette<T> copy() {
        return new SingleValuePalette<>(registry, value);
    }

    static int varIntSize(int value) {
        int size = 1;
        while ((value & ~0x7F) != 0) {
            size++;
            value >>>= 7;
        }
        return size;
    }
}
