/* Stands in for Minecraft (not its code): values packed into longs without crossing long boundaries. */
package net.minecraft.util;

/**
 * {@code 64 / bits} values per long, lowest bits first; the leftover high bits of each long are
 * unused. For example 5 bits holds 12 values per long.
 */
public class SimpleBitStorage implements BitStorage {
    private final long[] data;
    private final int bits;
    private final long mask;
    private final int size;
    private final int valuesPerLong;

    public SimpleBitStorage(int bits, int size) {
        this(bits, size, null);
    }

    /** Wraps given longs (which must have exactly the needed length), or fresh zeros when null. */
    public SimpleBitStorage(int bits, int size, long[] data) {
        if (bits < 1 || bits > 32) throw new IllegalArgumentException("bad bit width " + bits);
        this.bits = bits;
        this.size = size;
        this.mask = (1L << bits) - 1L;
        this.valuesPerLong = 64 / bits;
        int length = (size + valuesPerLong - 1) / valuesPerLong;
        if (data != null && data.length != length) {
            throw new IllegalArgumentException("Invalid length given for storage, got: " + data.length + " but expected: " + length);
        }
        this.data = data != null ? data : new long[length];
    }

    public static int longsFor(int bits, int size) {
        int perLong = 64 / bits;
        return (size + perLong - 1) / perLong;
    }

    public int getAndSet(int index, int value) {
        int previous = get(index);
        set(index, value);
        return previous;
    }

    /**
     * No range checks here: a value is masked to the bit width, and an index past size is
     * accepted; Minecraft rejects both.
     */
    public void set(int index, int value) {
        int cell = index / valuesPerLong;
        int shift = (index - cell * valuesPerLong) * bits;
        data[cell] = data[cell] & ~(mask << shift) | ((long) value & mask) << shift;
    }

    public int get(int index) {
        int cell = index / valuesPerLong;
        int shift = (index - cell * valuesPerLong) * bits;
        return (int) (data[cell] >> shift & mask);
    }

    public long[] getRaw() {
        return data;
    }

    public int getSize() {
        return size;
    }

    public int getBits() {
        return bits;
    }

    public BitStorage copy() {
        return new SimpleBitStorage(bits, size, data.clone());
    }
}
