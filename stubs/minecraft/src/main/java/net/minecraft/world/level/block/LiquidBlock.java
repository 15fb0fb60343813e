/* Stands in for Minecraft (not its code): the water and lava blocks. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

/**
 * A fluid block: level 0 is a source, 1 to 7 flowing fluid of amount 8 - level, 8 and above
 * falling fluid of amount 8.
 */
public class LiquidBlock extends Block {
    private final Fluid fluid;

    public LiquidBlock(Fluid fluid) {
        super(false, false, BlockStateProperties.LEVEL);
        this.fluid = fluid;
    }

    @Override
    public FluidState getFluidState(BlockState state) {
        int level = state.getValue(BlockStateProperties.LEVEL);
        if (level == 0) return fluid.defaultFluidState();
        return fluid.getFlowing().getFlowing(level >= 8 ? 8 : 8 - level, level >= 8);
    }
}
