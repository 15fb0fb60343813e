/* Stands in for Minecraft (not its code): shared block state properties. */
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

/** Properties several blocks use. */
public final class BlockStateProperties {
    /**
     * Only a handful of the shared properties are defined here; Minecraft's class defines many
     * more.
     */
    public static final BooleanProperty WATERLOGGED = BooleanProperty.create("waterlogged");
    public static final BooleanProperty SNOWY = BooleanProperty.create("snowy");
    public static final BooleanProperty OPEN = BooleanProperty.create("open");
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 0, 15);
    public static final EnumProperty<Direction> HORIZONTAL_FACING =
            EnumProperty.create("facing", Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    public static final EnumProperty<Direction.Axis> HORIZONTAL_AXIS =
            EnumProperty.create("axis", Direction.Axis.X, Direction.Axis.Z);

    private BlockStateProperties() {
    }
}
