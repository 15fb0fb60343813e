/* Stands in for Minecraft (not its code): the world border. */
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A square around a center; its size is capped by the absolute maximum. */
public class WorldBorder {
    private static final double FAR = 1.0E9;
    private double centerX;
    private double centerZ;
    private double size = 5.999997E7;
    private int absoluteMaxSize = 29999984;

    public void setCenter(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public double getSize() {
        return size;
    }

    public void setAbsoluteMaxSize(int absoluteMaxSize) {
        this.absoluteMaxSize = absoluteMaxSize;
    }

    public double getMinX() {
        return Math.max(centerX - size / 2.0, -absoluteMaxSize);
    }

    public double getMinZ() {
        return Math.max(centerZ - size / 2.0, -absoluteMaxSize);
    }

    public double getMaxX() {
        return Math.min(centerX + size / 2.0, absoluteMaxSize);
    }

    public double getMaxZ() {
        return Math.min(centerZ + size / 2.0, absoluteMaxSize);
    }

    public boolean isWithinBounds(double x, double z) {
        return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ();
    }

    public boolean isWithinBounds(BlockPos pos) {
        return isWithinBounds(pos.getX(), pos.getZ());
    }

    /** Everything outside the border, as four slabs of unbounded height. */
    public VoxelShape getCollisionShape() {
        double minX = getMinX(), maxX = getMaxX(), minZ = getMinZ(), maxZ = getMaxZ();
        // Built from four boxes reaching to 1.0E9 rather than Minecraft's infinite shape with the
        // inside cut out, so this collision shape ends at that distance.
        return Shapes.or(Shapes.create(new AABB(-FAR, -FAR, -FAR, minX, FAR, FAR)),
                Shapes.create(new AABB(maxX, -FAR, -FAR, FAR, FAR, FAR)),
                Shapes.create(new AABB(minX, -FAR, -FAR, maxX, FAR, minZ)),
                Shapes.create(new AABB(minX, -FAR, maxZ, maxX, FAR, FAR)));
    }
}
