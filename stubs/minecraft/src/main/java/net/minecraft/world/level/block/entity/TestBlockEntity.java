/* Stands in for Minecraft (not its code): the block entity of a test block. */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The block entity of a test block; its editor opens on the client. */
public class TestBlockEntity extends BlockEntity {
    public TestBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
