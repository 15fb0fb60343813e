/* Stands in for Minecraft (not its code): iterates the block shapes that overlap a box. */
package net.minecraft.world.level;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Each block whose collision shape (placed in the world) overlaps the box yields one result.
 * Columns the getter has not loaded are skipped; with {@code onlySuffocatingBlocks} only blocks
 * that suffocate count.
 */
public class BlockCollisions<T> implements Iterator<T> {
    private final CollisionGetter getter;
    private final CollisionContext context;
    private final AABB box;
    private final VoxelShape boxShape;
    private final boolean onlySuffocatingBlocks;
    private final BiFunction<BlockPos.MutableBlockPos, VoxelShape, T> result;
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
    private final int minX, minY, maxX, maxY, maxZ;
    private int x, y, z;
    private T next;

    public BlockCollisions(CollisionGetter getter, CollisionContext context, AABB box, boolean onlySuffocatingBlocks,
                           BiFunction<BlockPos.MutableBlockPos, VoxelShape, T> result) {
        this.getter = getter;
        this.context = context;
        this.box = box;
        this.boxShape = Shapes.create(box);
        this.onlySuffocatingBlocks = onlySuffocatingBlocks;
        this.result = result;
        // One block of margin on each side catches shapes that reach beyond their block.
        minX = Mth.floor(box.minX - 1.0E-7) - 1;
        minY = Mth.floor(box.minY - 1.0E-7) - 1;
        maxX = Mth.floor(box.maxX + 1.0E-7) + 1;
        maxY = Mth.floor(box.maxY + 1.0E-7) + 1;
        maxZ = Mth.floor(box.maxZ + 1.0E-7) + 1;
        x = minX;
        y = minY;
        z = Mth.floor(box.minZ - 1.0E-7) - 1;
    }

    private T computeNext() {
        while (z <= maxZ) {
            int cx = x, cy = y, cz = z;
            if (++x > maxX) {
                x = minX;
                if (++y > maxY) {
                    y = minY;
                    z++;
                }
            }
            BlockGetter chunk = getter.getChunkForCollisions(cx >> 4, cz >> 4);
            if (chunk == null) continue;
            pos.set(cx, cy, cz);
            BlockState state = chunk.getBlockState(pos);
            if (onlySuffocatingBlocks && !state.isSuffocating(chunk, pos)) continue;
            VoxelShape shape = state.getCollisionShape(getter, pos, context);
            // Margin cells are tested like any other here; Minecraft skips edge and corner cells
            // unless the block has a large collision shape or is a moving piston.
            if (shape.isEmpty()) continue;
            VoxelShape placed = shape.move(pos);
            if (Shapes.joinIsNotEmpty(placed, boxShape, BooleanOp.AND)) return result.apply(pos, placed);
        }
        return null;
    }

    public boolean hasNext() {
        if (next == null) next = computeNext();
        return next != null;
    }

    public T next() {
        if (!hasNext()) throw new NoSuchElementException();
        T value = next;
        next = null;
        return value;
    }

    public AABB box() {
        return box;
    }
}
