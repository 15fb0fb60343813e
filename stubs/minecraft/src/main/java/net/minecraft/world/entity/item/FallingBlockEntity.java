/* Stands in for Minecraft (not its code): a falling block. */
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A block in flight; its state comes from the spawn packet's data. */
public class FallingBlockEntity extends Entity {
    private static final EntityDataAccessor<BlockPos> DATA_START_POS =
            SynchedEntityData.defineId(FallingBlockEntity.class, EntityDataSerializers.BLOCK_POS);
    private BlockState blockState = Blocks.STONE.defaultBlockState();
    public int time;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_START_POS, BlockPos.ZERO);
    }

    public BlockState getBlockState() {
        return blockState;
    }

    @Override
    public void recreateFromPacket(ClientboundAddEntityPacket packet) {
        super.recreateFromPacket(packet);
        // Only the block state is read here; Minecraft's version also makes the entity block
        // building and records its spawn spot as the start position.
        blockState = Block.stateById(packet.getData());
    }
}
