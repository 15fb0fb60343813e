/* Stands in for Minecraft (not its code): the palette of all values (stored indices are global ids). */
package net.minecraft.world.level.chunk;

import net.minecraft.core.IdMap;
import net.minecraft.network.FriendlyByteBuf;

/** Global ids as indices; nothing is written for it. */
public class GlobalPalette<T> implements Palette<T> {
    private final IdMap<T> registry;

    public GlobalPalette(IdMap<T> registry) {
        this.registry = registry;
    }

    /**
     * Unlike Minecraft, a -1 id is not turned into 0.
     */
    public int idFor(T value) {
        return registry.getId(value);
    }

    public T valueFor(int index) {
        T value = registry.byId(index);
        if (value == null) throw new MissingPaletteEntryException(index);
        return value;
    }

    public int getSize() {
        return registry.size();
    }

    public void read(FriendlyByteBuf buffer) {
    }

    public void write(FriendlyByteBuf buffer) {
    }

    public int getSerializedSize() {
        return 0;
    }

    public Palette<T> copy() {
        return this;
    }
}
