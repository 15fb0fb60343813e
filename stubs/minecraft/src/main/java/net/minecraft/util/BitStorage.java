/* Stands in for Minecraft (not its code): fixed-width values packed into longs. */
package net.minecraft.util;

/** A fixed number of values of a fixed bit width. */
public interface BitStorage {
    int getAndSet(int index, int value);

    void set(int index, int value);

    int get(int index);

    long[] getRaw();

    int getSize();

    int getBits();

    BitStorage copy();
}
