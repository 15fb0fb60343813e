/* Stands in for Minecraft (not its code): light propagation helpers. */
package net.minecraft.world.level.lighting;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Light helpers. */
public abstract class LightEngine {
    /** The face of the state that blocks light in the direction. */
    public static VoxelShape getOcclusionShape(BlockState state, Direction direction) {
        return state.getFaceOcclusionShape(direction);
    }
}
