/* Stands in for Minecraft (not its code): the block entity of a jigsaw block. */
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The block entity of a jigsaw block; its editor opens on the client. */
public class JigsawBlockEntity extends BlockEntity {
    public JigsawBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
