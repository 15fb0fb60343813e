/* Stands in for PacketEvents (not its code): a vector of floats. */
package com.github.retrooper.packetevents.util;

/** Three floats, e.g. a cursor position or rotations. */
public final class Vector3f {

    public final float x;
    public final float y;
    public final float z;

    public Vector3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Vector3f v && Float.compare(x, v.x) == 0 && Float.compare(y, v.y) == 0
            && Float.compare(z, v.z) == 0;
    }

    @Override
    public int hashCode() {
        return Float.hashCode(x) * 961 + Float.hashCode(y) * 31 + Float.hashCode(z);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
