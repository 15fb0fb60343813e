/* Stands in for Minecraft (not its code): the fluid in one block. */
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

/** A fluid, its amount (1 to 8, 8 for a source) and whether it is falling. */
public final class FluidState {
    private static final Direction[] HORIZONTAL = {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};
    private final Fluid type;
    private final int amount;
    private final boolean falling;

    FluidState(Fluid type, int amount, boolean falling) {
        this.type = type;
        this.amount = amount;
        this.falling = falling;
    }

    public Fluid getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public boolean isEmpty() {
        return type.isEmpty();
    }

    public boolean isSource() {
        return type.isSource();
    }

    public boolean isFalling() {
        return falling;
    }

    public boolean isRandomlyTicking() {
        return type.isRandomlyTicking();
    }

    public boolean is(TagKey<Fluid> tag) {
        return type.is(tag);
    }

    public boolean is(Fluid fluid) {
        return type == fluid;
    }

    /** Surface height within the block: amount / 9. */
    public float getOwnHeight() {
        return isEmpty() ? 0.0F : amount / 9.0F;
    }

    /** Fills the whole block when the same fluid lies above, otherwise its own height. */
    public float getHeight(BlockGetter level, BlockPos pos) {
        return type.isSame(level.getFluidState(pos.above()).getType()) ? 1.0F : getOwnHeight();
    }

    /**
     * The direction the fluid pushes: toward horizontal neighbours whose surface is lower (an open
     * neighbour counts as height 0, a solid one is skipped), downward too when falling; normalized.
     */
    public Vec3 getFlow(BlockGetter level, BlockPos pos) {
        if (isEmpty()) return Vec3.ZERO;
        double x = 0.0;
        double z = 0.0;
        float own = getOwnHeight();
        for (Direction direction : HORIZONTAL) {
            BlockPos next = pos.relative(direction);
            FluidState neighbour = level.getFluidState(next);
            float height;
            if (neighbour.type.isSame(type)) height = neighbour.getOwnHeight();
            else if (neighbour.isEmpty() && !level.getBlockState(next).blocksMotion()) height = 0.0F;
            else continue;
            x += direction.getStepX() * (own - height);
            z += direction.getStepZ() * (own - height);
        }
        // Falling fluid always gets the downward part here; Minecraft adds it only beside a solid
        // side face.
        return new Vec3(x, falling ? -6.0 : 0.0, z).normalize();
    }

    /** The fluid's own block: a source is level 0, flowing fluid 8 - amount, falling fluid 8; no fluid is air. */
    public net.minecraft.world.level.block.state.BlockState createLegacyBlock() {
        net.minecraft.world.level.block.Block block = type.isSame(Fluids.WATER) ? net.minecraft.world.level.block.Blocks.WATER
                : type.isSame(Fluids.LAVA) ? net.minecraft.world.level.block.Blocks.LAVA : null;
        if (block == null) return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        // Falling fluid gives 8 here; Minecraft adds 8 to the flowing level, which gives 16 -
        // amount.
        return block.defaultBlockState().setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.LEVEL,
                isSource() ? 0 : falling ? 8 : 8 - amount);
    }

    @Override
    public String toString() {
        return type + "{amount=" + amount + (falling ? ", falling}" : "}");
    }
}
