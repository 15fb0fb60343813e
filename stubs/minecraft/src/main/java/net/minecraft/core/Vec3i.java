/* Stands in for Minecraft (not its code): an integer 3D vector. */
package net.minecraft.core;

import net.minecraft.world.phys.Vec3;

/** Integer coordinates, ordered by y, then z, then x. */
public class Vec3i implements Comparable<Vec3i> {
    protected int x;
    protected int y;
    protected int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public double distToCenterSqr(Vec3 position) {
        double dx = x + 0.5 - position.x;
        double dy = y + 0.5 - position.y;
        double dz = z + 0.5 - position.z;
        return dx * dx + dy * dy + dz * dz;
    }

    @Override
    public int compareTo(Vec3i other) {
        if (y != other.y) return Integer.compare(y, other.y);
        return z != other.z ? Integer.compare(z, other.z) : Integer.compare(x, other.x);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Vec3i vec && vec.x == x && vec.y == y && vec.z == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        // Prints [x, y, z]; Minecraft's Vec3i prints its class name with named x, y and z fields
        // instead.
        return "[" + x + ", " + y + ", " + z + "]";
    }
}
