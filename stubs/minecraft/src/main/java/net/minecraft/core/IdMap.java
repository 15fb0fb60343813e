/* Stands in for Minecraft (not its code): a two-way mapping between values and numeric ids. */
package net.minecraft.core;

/** Values with numeric ids; -1 means unknown. */
public interface IdMap<T> extends Iterable<T> {
    int getId(T value);

    T byId(int id);

    int size();
}
