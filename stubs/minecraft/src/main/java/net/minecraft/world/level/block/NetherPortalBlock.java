/* Stands in for Minecraft (not its code): the nether portal block. */
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** No collision; a 4-pixel thick outline along its axis; entities inside are in a portal. */
public class NetherPortalBlock extends Block implements Portal {
    private static final VoxelShape X_AXIS = Shapes.box(0, 0, 0.375, 1, 1, 0.625);
    private static final VoxelShape Z_AXIS = Shapes.box(0.375, 0, 0, 0.625, 1, 1);

    /**
     * Unlike Minecraft's portal block, this stub never ticks randomly and has no reaction to its
     * frame being broken.
     */
    public NetherPortalBlock() {
        super(false, false, BlockStateProperties.HORIZONTAL_AXIS);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state) {
        return Shapes.empty();
    }

    @Override
    public VoxelShape getShape(BlockState state) {
        return state.getValue(BlockStateProperties.HORIZONTAL_AXIS) == Direction.Axis.X ? X_AXIS : Z_AXIS;
    }

    @Override
    public void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        if (entity.canUsePortal(false)) entity.setAsInsidePortal(this, pos);
    }

    public Transition getLocalTransition() {
        return Transition.CONFUSION;
    }
}
