/* Stands in for Minecraft (not its code): what a block ray trace looks at. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A segment plus which block and fluid shapes stop it. */
public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final CollisionContext collisionContext;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext collisionContext) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.collisionContext = collisionContext;
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) {
        // VISUAL and FALLDAMAGE_RESETTING both get the outline shape in this stub, whereas
        // Minecraft gives each its own shape rule.
        return block == Block.COLLIDER ? state.getCollisionShape(level, pos, collisionContext)
                : state.getShape(level, pos, collisionContext);
    }

    public VoxelShape getFluidShape(FluidState state, BlockGetter level, BlockPos pos) {
        // WATER picks any non-empty fluid here, while Minecraft's WATER picks only fluids tagged
        // as water.
        return fluid == Fluid.NONE || state.isEmpty() || fluid == Fluid.SOURCE_ONLY && !state.isSource()
                ? Shapes.empty() : Shapes.box(0, 0, 0, 1, state.getHeight(level, pos), 1);
    }

    /** Which block shape counts. */
    public enum Block { COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING }

    /** Which fluids count. */
    public enum Fluid { NONE, SOURCE_ONLY, ANY, WATER }
}
