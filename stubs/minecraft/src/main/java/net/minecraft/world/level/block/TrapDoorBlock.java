/* Stands in for Minecraft (not its code): trapdoors; none are registered in this block set. */
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** A trapdoor's facing and open state. */
public class TrapDoorBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;

    protected TrapDoorBlock() {
        // Minecraft also has half, powered, waterlogged.
        super(false, false, FACING, OPEN);
    }
}
