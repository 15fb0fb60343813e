/* Stands in for Minecraft (not its code): shape constants and shape tests. */
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;

/** Shape building and comparison. */
public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return create(new AABB(x1, y1, z1, x2, y2, z2));
    }

    public static VoxelShape create(AABB box) {
        return new VoxelShape(List.of(box));
    }

    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        List<AABB> boxes = new ArrayList<>(first.toAabbs());
        for (VoxelShape other : others) boxes.addAll(other.toAabbs());
        return new VoxelShape(boxes);
    }

    /** Whether combining the shapes leaves any volume; AND and OR only. */
    public static boolean joinIsNotEmpty(VoxelShape first, VoxelShape second, BooleanOp op) {
        if (op == BooleanOp.OR) return !first.isEmpty() || !second.isEmpty();
        // Other ops throw here, unlike Minecraft, which can join two shapes with any BooleanOp.
        if (op != BooleanOp.AND) throw new UnsupportedOperationException("only AND and OR joins are modelled");
        for (AABB a : first.toAabbs()) {
            for (AABB b : second.toAabbs()) if (a.intersects(b)) return true;
        }
        return false;
    }

    /**
     * Whether two faces meeting between neighbouring blocks together cover the whole face. The
     * blocks here occlude with either nothing or a full face, so one full face decides it.
     */
    public static boolean faceShapeOccludes(VoxelShape first, VoxelShape second) {
        return first.equals(BLOCK) || second.equals(BLOCK);
    }
}
