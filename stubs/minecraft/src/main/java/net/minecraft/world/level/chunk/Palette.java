/* Stands in for Minecraft (not its code): maps a container's stored indices to values. */
package net.minecraft.world.level.chunk;

import net.minecraft.network.FriendlyByteBuf;

/** Indices to values; {@link #idFor} gives -1 when the palette is full. */
public interface Palette<T> {
    int idFor(T value);

    T valueFor(int index);

    int getSize();

    void read(FriendlyByteBuf buffer);

    void write(FriendlyByteBuf buffer);

    int getSerializedSize();

    Palette<T> copy();
}
