/* Stands in for Minecraft (not its code): an entity attached to a block. */
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** An entity hanging on or tied to the block at its anchor position. */
public abstract class BlockAttachedEntity extends Entity {
    /**
     * Never set here, so always the origin.
     */
    private BlockPos pos = BlockPos.ZERO;

    protected BlockAttachedEntity(EntityType<? extends BlockAttachedEntity> type, Level level) {
        super(type, level);
    }

    public BlockPos getPos() {
        return pos;
    }

    @Override
    public boolean isPickable() {
        return true;
    }
}
