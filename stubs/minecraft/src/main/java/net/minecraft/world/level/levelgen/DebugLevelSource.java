/* Stands in for Minecraft (not its code): the layout of the debug world. */
package net.minecraft.world.level.levelgen;

import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Every block state laid out on a grid at odd coordinates, in state id order. */
public final class DebugLevelSource {
    private DebugLevelSource() {
    }

    public static BlockState getBlockStateFor(int x, int z) {
        // Recomputed on every call; Minecraft fixes this grid width once, when the class loads.
        int states = Block.BLOCK_STATE_REGISTRY.size();
        int width = Mth.ceil(Math.sqrt(states));
        BlockState state = Blocks.AIR.defaultBlockState();
        if (x > 0 && z > 0 && x % 2 != 0 && z % 2 != 0) {
            int column = x / 2;
            int row = z / 2;
            if (column < width && row < width) {
                int index = Math.abs(column * width + row);
                if (index < states) state = Block.BLOCK_STATE_REGISTRY.byId(index);
            }
        }
        return state;
    }
}
