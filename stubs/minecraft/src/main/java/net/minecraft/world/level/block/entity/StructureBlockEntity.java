/* Stands in for Minecraft (not its code): the block entity of a structure block. */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The block entity of a structure block; its editor opens on the client. */
public class StructureBlockEntity extends BlockEntity {
    public StructureBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
