/* Stands in for Minecraft (not its code): the ladder block. */
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A 3-pixel thick plate against the wall behind it (a ladder facing north hangs on the south side). */
public class LadderBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    private static final double THICKNESS = 3.0 / 16.0;

    public LadderBlock() {
        super(false, false, FACING, BlockStateProperties.WATERLOGGED);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH)
                .setValue(BlockStateProperties.WATERLOGGED, false));
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state) {
        return switch (state.getValue(FACING)) {
            case NORTH -> Shapes.box(0, 0, 1 - THICKNESS, 1, 1, 1);
            case SOUTH -> Shapes.box(0, 0, 0, 1, 1, THICKNESS);
            case WEST -> Shapes.box(1 - THICKNESS, 0, 0, 1, 1, 1);
            default -> Shapes.box(0, 0, 0, THICKNESS, 1, 1);
        };
    }
}
