/* Stands in for Minecraft (not its code): an immutable 2D vector (used for pitch and yaw). */
package net.minecraft.world.phys;

/** Two floats; for rotations x is pitch and y is yaw. */
public class Vec2 {
    public final float x;
    public final float y;

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
