/* Stands in for Minecraft (not its code): what a ray hit. */
package net.minecraft.world.phys;

/** The point a ray stopped at and what it hit there. */
public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public Vec3 getLocation() {
        return location;
    }

    public abstract Type getType();

    /** Nothing, a block or an entity. */
    public enum Type { MISS, BLOCK, ENTITY }
}
