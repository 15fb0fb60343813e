/* Stands in for PacketEvents (not its code): which teleport fields are relative, as vanilla's bit mask. */
package com.github.retrooper.packetevents.protocol.teleport;

/** A mask of relative teleport fields, in vanilla's bit order (an int on the wire). */
public final class RelativeFlag {

    public static final RelativeFlag NONE = new RelativeFlag(0), X = new RelativeFlag(1), Y = new RelativeFlag(1 << 1),
        Z = new RelativeFlag(1 << 2), YAW = new RelativeFlag(1 << 3), PITCH = new RelativeFlag(1 << 4),
        DELTA_X = new RelativeFlag(1 << 5), DELTA_Y = new RelativeFlag(1 << 6), DELTA_Z = new RelativeFlag(1 << 7),
        ROTATE_DELTA = new RelativeFlag(1 << 8);

    private final int mask;

    public RelativeFlag(int mask) {
        this.mask = mask;
    }

    public boolean has(RelativeFlag flag) {
        return (mask & flag.mask) == flag.mask;
    }

    public int getFullMask() {
        return mask;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RelativeFlag flag && mask == flag.mask;
    }

    @Override
    public int hashCode() {
        return mask;
    }

    @Override
    public String toString() {
        return "RelativeFlag[" + Integer.toBinaryString(mask) + "]";
    }
}
