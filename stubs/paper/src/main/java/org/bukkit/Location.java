/* Stands in for the Paper API (not Paper's code): only the members Epsilon and the stand-in server call. */
package org.bukkit;

/**
 * Unlike Paper's, this holds no world, yaw or pitch.
 */
public class Location {

    private final double x;
    private final double y;
    private final double z;

    public Location(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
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
}
