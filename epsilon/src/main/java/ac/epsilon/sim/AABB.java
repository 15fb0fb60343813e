package ac.epsilon.sim;

/**
 * An immutable axis-aligned box, as the vanilla client computes with it. The corners are taken
 * as given: callers pass the minimum corner first.
 */
public record AABB(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
    /** The minimum along axis 0, 1 or 2 (x, y, z). */
    public double min(int axis) {
        // Any axis other than 0 or 1 reads z, so the method never throws on an out-of-range axis.
        return axis == 0 ? minX : axis == 1 ? minY : minZ;
    }

    /** The maximum along axis 0, 1 or 2 (x, y, z). */
    public double max(int axis) {
        // Same axis rule as min: anything other than 0 or 1 reads z.
        return axis == 0 ? maxX : axis == 1 ? maxY : maxZ;
    }

    /** Whether the boxes overlap with positive volume; touching faces do not count. */
    public boolean intersects(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return this.minX < maxX && this.maxX > minX
                && this.minY < maxY && this.maxY > minY
                && this.minZ < maxZ && this.maxZ > minZ;
    }

    /**
     * Both corners shift by the same offset, so the size is kept.
     */
    public AABB move(double dx, double dy, double dz) {
        return new AABB(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    /** Stretches the box along a movement: a negative part lowers the minimum, a positive one raises the maximum. */
    public AABB expandTowards(double dx, double dy, double dz) {
        // Example: x from 0 to 1 with dx = -0.5 gives -0.5 to 1; a zero part leaves both faces on
        // that axis.
        return new AABB(
                dx < 0 ? minX + dx : minX, dy < 0 ? minY + dy : minY, dz < 0 ? minZ + dz : minZ,
                dx > 0 ? maxX + dx : maxX, dy > 0 ? maxY + dy : maxY, dz > 0 ? maxZ + dz : maxZ);
    }

    /** Shrinks every face inward by {@code amount}. */
    public AABB deflate(double amount) {
        // A negative amount moves every face outward instead.
        return new AABB(minX + amount, minY + amount, minZ + amount, maxX - amount, maxY - amount, maxZ - amount);
    }

    /** The smallest box holding both. */
    public AABB minmax(AABB other) {
        return new AABB(
                Math.min(minX, other.minX), Math.min(minY, other.minY), Math.min(minZ, other.minZ),
                Math.max(maxX, other.maxX), Math.max(maxY, other.maxY), Math.max(maxZ, other.maxZ));
    }

    /**
     * Where the segment first enters the box, or null when it does not. Only entering faces
     * count, crossed strictly after {@code from} and before {@code to}, so a segment starting
     * inside the box misses; faces are widened by 1e-7 sideways.
     */
    public Vec3 clip(Vec3 from, Vec3 to) {
        Vec3 delta = to.subtract(from);
        double nearest = 1.0;
        boolean hit = false;
        for (int axis = 0; axis < 3; axis++) {
            double d = delta.get(axis);
            // Nearly parallel axes cross no face of their own.
            if (Math.abs(d) <= 1.0E-7) continue;
            // Fraction of the segment at which the entering face's plane is reached; moving +x
            // from 0 to 2 against minX 1 gives t = 0.5.
            double t = ((d > 0 ? min(axis) : max(axis)) - from.get(axis)) / d;
            if (!(t > 0 && t < nearest)) continue;
            // The two other axes, taken cyclically, are where the crossing point must fall inside
            // the face.
            int a = (axis + 1) % 3, b = (axis + 2) % 3;
            double pa = from.get(a) + t * delta.get(a), pb = from.get(b) + t * delta.get(b);
            if (min(a) - 1.0E-7 < pa && pa < max(a) + 1.0E-7 && min(b) - 1.0E-7 < pb && pb < max(b) + 1.0E-7) {
                // Lowering nearest means later axes must cross earlier, so the first face entered
                // wins.
                nearest = t;
                hit = true;
            }
        }
        // Scaling the whole delta by the fraction gives the entry point itself.
        return hit ? from.add(delta.x() * nearest, delta.y() * nearest, delta.z() * nearest) : null;
    }
}
