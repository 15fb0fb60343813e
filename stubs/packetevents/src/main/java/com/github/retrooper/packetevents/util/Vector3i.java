/* Stands in for PacketEvents (not its code): a vector of ints, e.g. a block position. */
package com.github.retrooper.packetevents.util;

/** Three ints, e.g. a block position. */
public final class Vector3i {

    public final int x;
    public final int y;
    public final int z;

    public Vector3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static Vector3i zero() {
        return new Vector3i(0, 0, 0);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Vector3i v && x == v.x && y == v.y && z == v.z;
    }

    @Override
    public int hashCode() {
        return (x * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
