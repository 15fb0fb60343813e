/* Stands in for Minecraft (not its code): a block or entity shape made of boxes. */
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A union of boxes; block shapes are in block-local coordinates until moved. */
public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    public VoxelShape move(double x, double y, double z) {
        List<AABB> moved = new ArrayList<>(boxes.size());
        for (AABB box : boxes) moved.add(box.move(x, y, z));
        return new VoxelShape(moved);
    }

    public VoxelShape move(BlockPos pos) {
        return move(pos.getX(), pos.getY(), pos.getZ());
    }

    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB bounds = boxes.getFirst();
        for (AABB box : boxes) {
            bounds = new AABB(Math.min(bounds.minX, box.minX), Math.min(bounds.minY, box.minY), Math.min(bounds.minZ, box.minZ),
                    Math.max(bounds.maxX, box.maxX), Math.max(bounds.maxY, box.maxY), Math.max(bounds.maxZ, box.maxZ));
        }
        return bounds;
    }

    public double max(Direction.Axis axis) {
        return boxes.isEmpty() ? Double.NEGATIVE_INFINITY : axis.choose(bounds().maxX, bounds().maxY, bounds().maxZ);
    }

    /** The first face of this shape, placed at the position, that the segment enters; null if none. */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        BlockHitResult best = null;
        double nearest = Double.MAX_VALUE;
        for (AABB box : boxes) {
            AABB placed = box.move(pos.getX(), pos.getY(), pos.getZ());
            var hit = placed.clip(from, to);
            if (hit.isEmpty()) continue;
            double distance = hit.get().distanceToSqr(from);
            if (distance >= nearest) continue;
            nearest = distance;
            boolean inside = placed.contains(from);
            best = new BlockHitResult(hit.get(), inside ? Direction.getApproximateNearest(from.subtract(to))
                    : face(placed, hit.get()), pos, inside);
        }
        return best;
    }

    private static Direction face(AABB box, Vec3 point) {
        double[] distances = {point.y - box.minY, box.maxY - point.y, point.z - box.minZ, box.maxZ - point.z,
                point.x - box.minX, box.maxX - point.x};
        int nearest = 0;
        for (int i = 1; i < distances.length; i++) if (Math.abs(distances[i]) < Math.abs(distances[nearest])) nearest = i;
        return Direction.values()[nearest];
    }

    /**
     * Shapes are equal here when their box lists match in order, unlike Minecraft's VoxelShape,
     * which keeps identity equality, so two shapes built separately from the same boxes differ
     * there.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof VoxelShape shape && boxes.equals(shape.boxes);
    }

    @Override
    public int hashCode() {
        return boxes.hashCode();
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
