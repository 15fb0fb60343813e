/* Stands in for Minecraft (not its code): the shulker. */
package net.minecraft.world.entity.monster;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** A box-shaped mob others collide with; it opens its lid by a synched amount. */
public class Shulker extends Mob {
    private static final EntityDataAccessor<Direction> DATA_ATTACH_FACE_ID =
            SynchedEntityData.defineId(Shulker.class, EntityDataSerializers.DIRECTION);
    private static final EntityDataAccessor<Byte> DATA_PEEK_ID = SynchedEntityData.defineId(Shulker.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Byte> DATA_COLOR_ID = SynchedEntityData.defineId(Shulker.class, EntityDataSerializers.BYTE);
    private float currentPeekAmountO;
    private float currentPeekAmount;
    private BlockPos clientOldAttachPosition;
    private int clientSideTeleportInterpolation;

    public Shulker(EntityType<? extends Shulker> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ATTACH_FACE_ID, Direction.DOWN).define(DATA_PEEK_ID, (byte) 0).define(DATA_COLOR_ID, (byte) 16);
    }

    @Override
    public boolean canBeCollidedWith(Entity entity) {
        return isAlive();
    }
}
