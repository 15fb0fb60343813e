/* Stands in for Minecraft (not its code): storage where every value is 0. */
package net.minecraft.util;

/** Zero bits per value: every value is 0 and there is no data. */
public class ZeroBitStorage implements BitStorage {
    private static final long[] RAW = new long[0];
    private final int size;

    public ZeroBitStorage(int size) {
        this.size = size;
    }

    public int getAndSet(int index, int value) {
        return 0;
    }

    /**
     * Accepts any index and value; Minecraft requires value 0.
     */
    public void set(int index, int value) {
    }

    public int get(int index) {
        return 0;
    }

    public long[] getRaw() {
        return RAW;
    }

    public int getSize() {
        return size;
    }

    public int getBits() {
        return 0;
    }

    public BitStorage copy() {
        return this;
    }
}
