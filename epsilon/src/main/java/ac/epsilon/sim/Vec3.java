package ac.epsilon.sim;

/**
 * An immutable point or motion vector, as the vanilla client computes with it. Components are
 * stored bit for bit, so -0.0 and NaN survive a round trip through the client's own vector.
 */
public record Vec3(double x, double y, double z) {
    /** The component along axis 0, 1 or 2 (x, y, z). */
    public double get(int axis) {
        // Any axis other than 0 or 1 returns z, so 3 or -1 also give z.
        return axis == 0 ? x : axis == 1 ? y : z;
    }

    public Vec3 subtract(Vec3 other) {
        return new Vec3(x - other.x, y - other.y, z - other.z);
    }

    public Vec3 add(double dx, double dy, double dz) {
        return new Vec3(x + dx, y + dy, z + dz);
    }

    public Vec3 multiply(double fx, double fy, double fz) {
        return new Vec3(x * fx, y * fy, z * fz);
    }

    public double lengthSquared() {
        return x * x + y * y + z * z;
    }

    public double horizontalDistance() {
        // Ignores y. For example, (3, 7, 4) gives 5.
        return Math.sqrt(x * x + z * z);
    }

    /** Rotates about the x axis; the table sine and cosine keep it equal to the client's. */
    public Vec3 xRot(float radians) {
        float cos = Mth.cos(radians), sin = Mth.sin(radians);
        // With a quarter turn, (0, 1, 0) becomes about (0, 0, -1), since z takes minus y times
        // sine.
        return new Vec3(x, y * cos + z * sin, z * cos - y * sin);
    }

    /** Rotates about the y axis, as {@link #xRot}. */
    public Vec3 yRot(float radians) {
        float cos = Mth.cos(radians), sin = Mth.sin(radians);
        // With a quarter turn, (1, 0, 0) becomes about (0, 0, -1); y is carried over unchanged.
        return new Vec3(x * cos + z * sin, y, z * cos - x * sin);
    }
}
