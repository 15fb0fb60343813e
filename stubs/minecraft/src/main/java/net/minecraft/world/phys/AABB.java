/* Stands in for Minecraft (not its code): an axis-aligned box. */
package net.minecraft.world.phys;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** A box between two corners. Intersection is strict: touching faces do not intersect. */
public class AABB {
    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2);
        minY = Math.min(y1, y2);
        minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2);
        maxY = Math.max(y1, y2);
        maxZ = Math.max(z1, z2);
    }

    public AABB(BlockPos pos) {
        this(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
    }

    public AABB inflate(double x, double y, double z) {
        return new AABB(minX - x, minY - y, minZ - z, maxX + x, maxY + y, maxZ + z);
    }

    public AABB inflate(double amount) {
        return inflate(amount, amount, amount);
    }

    public AABB deflate(double amount) {
        return inflate(-amount);
    }

    public AABB move(double x, double y, double z) {
        return new AABB(minX + x, minY + y, minZ + z, maxX + x, maxY + y, maxZ + z);
    }

    public AABB move(Vec3 offset) {
        return move(offset.x, offset.y, offset.z);
    }

    /** Grown in the direction of the movement. */
    public AABB expandTowards(double x, double y, double z) {
        return new AABB(x < 0 ? minX + x : minX, y < 0 ? minY + y : minY, z < 0 ? minZ + z : minZ,
                x > 0 ? maxX + x : maxX, y > 0 ? maxY + y : maxY, z > 0 ? maxZ + z : maxZ);
    }

    public AABB expandTowards(Vec3 movement) {
        return expandTowards(movement.x, movement.y, movement.z);
    }

    public boolean intersects(double x1, double y1, double z1, double x2, double y2, double z2) {
        return minX < x2 && maxX > x1 && minY < y2 && maxY > y1 && minZ < z2 && maxZ > z1;
    }

    public boolean intersects(AABB other) {
        return intersects(other.minX, other.minY, other.minZ, other.maxX, other.maxY, other.maxZ);
    }

    public boolean contains(Vec3 point) {
        return point.x >= minX && point.x < maxX && point.y >= minY && point.y < maxY && point.z >= minZ && point.z < maxZ;
    }

    public double getXsize() {
        return maxX - minX;
    }

    public double getYsize() {
        return maxY - minY;
    }

    public double getZsize() {
        return maxZ - minZ;
    }

    /** Where the segment from..to first enters this box, if it does. */
    public Optional<Vec3> clip(Vec3 from, Vec3 to) {
        // In this stub, a segment that starts inside the box gives its start point. In Minecraft,
        // clip finds no face the segment enters through and gives an empty Optional.
        double[] hit = enter(from, to);
        return hit == null ? Optional.empty() : Optional.of(point(from, to, hit[0]));
    }

    /**
     * Entry of the segment into the box as {fraction, face ordinal of Direction}, or null. A segment
     * starting inside enters at fraction 0 through no face (-1).
     */
    double[] enter(Vec3 from, Vec3 to) {
        double near = 0.0;
        double far = 1.0;
        int face = -1;
        double[] start = {from.x, from.y, from.z};
        double[] delta = {to.x - from.x, to.y - from.y, to.z - from.z};
        double[] low = {minX, minY, minZ};
        double[] high = {maxX, maxY, maxZ};
        Direction[][] faces = {{Direction.WEST, Direction.EAST}, {Direction.DOWN, Direction.UP},
                {Direction.NORTH, Direction.SOUTH}};
        for (int axis = 0; axis < 3; axis++) {
            if (delta[axis] == 0.0) {
                if (start[axis] < low[axis] || start[axis] > high[axis]) return null;
                continue;
            }
            double t1 = (low[axis] - start[axis]) / delta[axis];
            double t2 = (high[axis] - start[axis]) / delta[axis];
            Direction entry = delta[axis] > 0 ? faces[axis][0] : faces[axis][1];
            if (t1 > t2) {
                double swap = t1;
                t1 = t2;
                t2 = swap;
            }
            if (t1 > near) {
                near = t1;
                face = entry.ordinal();
            }
            far = Math.min(far, t2);
            if (near > far) return null;
        }
        return new double[] {near, face};
    }

    static Vec3 point(Vec3 from, Vec3 to, double fraction) {
        return new Vec3(from.x + (to.x - from.x) * fraction, from.y + (to.y - from.y) * fraction,
                from.z + (to.z - from.z) * fraction);
    }

    @Override
    public boolean equals(Object other) {
        // Corners are compared with ==, unlike Minecraft, which uses Double.compare. So here a
        // corner of 0.0 equals one of -0.0, and a NaN corner equals nothing.
        return other instanceof AABB box && box.minX == minX && box.minY == minY && box.minZ == minZ
                && box.maxX == maxX && box.maxY == maxY && box.maxZ == maxZ;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ);
    }

    @Override
    public String toString() {
        return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]";
    }
}
