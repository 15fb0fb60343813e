/* Stands in for Minecraft (not its code): the interaction entity. */
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;

/** An invisible box that records the last player to attack and to use it. */
public class Interaction extends Entity {
    private static final EntityDataAccessor<Float> DATA_WIDTH_ID = SynchedEntityData.defineId(Interaction.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_HEIGHT_ID = SynchedEntityData.defineId(Interaction.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> DATA_RESPONSE_ID =
            SynchedEntityData.defineId(Interaction.class, EntityDataSerializers.BOOLEAN);
    private PlayerAction attack;
    private PlayerAction interaction;

    public Interaction(EntityType<?> type, Level level) {
        super(type, level);
        noPhysics = true;
        refreshDimensions();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_WIDTH_ID, 1.0F).define(DATA_HEIGHT_ID, 1.0F).define(DATA_RESPONSE_ID, false);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        if (DATA_WIDTH_ID.equals(accessor) || DATA_HEIGHT_ID.equals(accessor)) refreshDimensions();
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return EntityDimensions.scalable(entityData.get(DATA_WIDTH_ID), entityData.get(DATA_HEIGHT_ID));
    }

    /** Records nothing on this client; the use counts. */
    @Override
    public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player,
                                                          net.minecraft.world.InteractionHand hand) {
        // Always SUCCESS, ignoring the response flag; in Minecraft the client gets SUCCESS only
        // when that flag is set and CONSUME otherwise, and the server records the player.
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    @Override
    public boolean isPickable() {
        return true;
    }

    /** A player and the game time of their action. */
    private record PlayerAction(UUID player, long timestamp) {
    }
}
