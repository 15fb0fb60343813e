/* Stands in for Minecraft (not its code): the block entity of a command block. */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The block entity of a command block; its editor opens on the client. */
public class CommandBlockEntity extends BlockEntity {
    public CommandBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
