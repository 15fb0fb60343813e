/* Stands in for Minecraft (not its code): read access to blocks and fluids. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Blocks, fluids and block entities by position. */
public interface BlockGetter extends LevelHeightAccessor {
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    /**
     * Follows the segment through the blocks it crosses and returns the first face it enters of the
     * shape the context picks, or a miss at the end of the segment.
     */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 delta = to.subtract(from);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int x = Mth.floor(from.x), y = Mth.floor(from.y), z = Mth.floor(from.z);
        int endX = Mth.floor(to.x), endY = Mth.floor(to.y), endZ = Mth.floor(to.z);
        int stepX = (int) Math.signum(delta.x), stepY = (int) Math.signum(delta.y), stepZ = (int) Math.signum(delta.z);
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0 / delta.x);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0 / delta.y);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / delta.z);
        double tX = tDeltaX * (stepX > 0 ? 1.0 - (from.x - x) : from.x - x);
        double tY = tDeltaY * (stepY > 0 ? 1.0 - (from.y - y) : from.y - y);
        double tZ = tDeltaZ * (stepZ > 0 ? 1.0 - (from.z - z) : from.z - z);
        // The 4096-step cap belongs to this stub. A segment that crosses more blocks than that
        // ends as a miss at its end point, whereas Minecraft keeps walking blocks until the
        // segment's end.
        for (int steps = 0; steps < 4096; steps++) {
            pos.set(x, y, z);
            BlockState state = getBlockState(pos);
            BlockHitResult hit = context.getBlockShape(state, this, pos).clip(from, to, pos.immutable());
            FluidState fluid = getFluidState(pos);
            BlockHitResult fluidHit = context.getFluidShape(fluid, this, pos).clip(from, to, pos.immutable());
            if (fluidHit != null && (hit == null || fluidHit.getLocation().distanceToSqr(from)
                    < hit.getLocation().distanceToSqr(from))) {
                hit = fluidHit;
            }
            if (hit != null) return hit;
            if (x == endX && y == endY && z == endZ) break;
            if (tX <= tY && tX <= tZ) {
                x += stepX;
                tX += tDeltaX;
            } else if (tY <= tZ) {
                y += stepY;
                tY += tDeltaY;
            } else {
                z += stepZ;
                tZ += tDeltaZ;
            }
            if (Math.min(tX, Math.min(tY, tZ)) > 1.0 && (x != endX || y != endY || z != endZ)) break;
        }
        return BlockHitResult.miss(to, Direction.getApproximateNearest(from.subtract(to)), BlockPos.containing(to));
    }
}
