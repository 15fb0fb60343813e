/* Stands in for PacketEvents (not its code): a vector of doubles. */
package com.github.retrooper.packetevents.util;

/** Three doubles, e.g. a position or a velocity. */
public final class Vector3d {

    public final double x;
    public final double y;
    public final double z;

    public Vector3d(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static Vector3d zero() {
        return new Vector3d(0, 0, 0);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Vector3d v && Double.compare(x, v.x) == 0 && Double.compare(y, v.y) == 0
            && Double.compare(z, v.z) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(x) * 961 + Double.hashCode(y) * 31 + Double.hashCode(z);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
