/* Stands in for Minecraft (not its code): read access to a paletted container. */
package net.minecraft.world.level.chunk;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.network.FriendlyByteBuf;

/** Reading, writing and copying of a container. */
public interface PalettedContainerRO<T> {
    T get(int x, int y, int z);

    void getAll(Consumer<T> consumer);

    boolean maybeHas(Predicate<T> predicate);

    void write(FriendlyByteBuf buffer);

    int getSerializedSize();

    PalettedContainer<T> copy();

    /** A new container of the same kind filled with this container's first palette value. */
    PalettedContainer<T> recreate();
}
