/* Stands in for Minecraft (not its code): the fishing bobber. */
package net.minecraft.world.entity.projectile;

import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.LegacyRandomSource;

/** A bobber: flying, hooked in an entity or bobbing; its bite rolls use a random shared with the server. */
public class FishingHook extends Projectile {
    private static final EntityDataAccessor<Integer> DATA_HOOKED_ENTITY =
            SynchedEntityData.defineId(FishingHook.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_BITING = SynchedEntityData.defineId(FishingHook.class, EntityDataSerializers.BOOLEAN);
    private final RandomSource syncronizedRandom = new LegacyRandomSource(0L);
    private boolean biting;
    private int outOfWaterTime;
    private int life;
    private Entity hookedIn;
    /**
     * Nothing here changes this state or rolls bites; Minecraft's tick does both.
     */
    private FishHookState currentState = FishHookState.FLYING;

    public FishingHook(EntityType<? extends FishingHook> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_HOOKED_ENTITY, 0).define(DATA_BITING, false);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        super.onSyncedDataUpdated(accessor);
        if (DATA_HOOKED_ENTITY.equals(accessor)) {
            int id = entityData.get(DATA_HOOKED_ENTITY);
            hookedIn = id > 0 ? level().getEntity(id - 1) : null;
        }
        if (DATA_BITING.equals(accessor)) biting = entityData.get(DATA_BITING);
    }

    /** The spawn data is the owner's id. */
    @Override
    public void recreateFromPacket(ClientboundAddEntityPacket packet) {
        super.recreateFromPacket(packet);
        // Here a hook whose owner is not found stays; Minecraft discards such a hook.
        Entity owner = level().getEntity(packet.getData());
        if (owner != null) this.owner = EntityReference.of(owner);
    }

    /** Event 31 reels in the entity the bobber holds: this client moves only its own player. */
    @Override
    public void handleEntityEvent(byte id) {
        Entity owner = getOwner();
        if (id == 31 && hookedIn instanceof Player player && player.isLocalPlayer() && owner != null) {
            hookedIn.setDeltaMovement(hookedIn.getDeltaMovement().add(owner.position().subtract(position()).scale(0.1)));
        } else {
            super.handleEntityEvent(id);
        }
    }

    /** What the bobber is doing. */
    private enum FishHookState { FLYING, HOOKED_IN_ENTITY, BOBBING }
}
