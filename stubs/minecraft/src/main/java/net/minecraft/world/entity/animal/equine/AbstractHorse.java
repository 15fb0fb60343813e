/* Stands in for Minecraft (not its code): horses and their relatives. */
package net.minecraft.world.entity.animal.equine;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HasCustomInventoryScreen;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** A rideable animal with a charged jump and a rearing animation; steered by its rider. */
public abstract class AbstractHorse extends Mob implements PlayerRideableJumping, HasCustomInventoryScreen {
    private static final EntityDataAccessor<Boolean> DATA_BABY_ID = SynchedEntityData.defineId(AbstractHorse.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Byte> DATA_ID_FLAGS = SynchedEntityData.defineId(AbstractHorse.class, EntityDataSerializers.BYTE);
    private float playerJumpPendingScale;
    private boolean allowStandSliding;
    private int standCounter;
    private float standAnim;
    private float standAnimO;

    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_BABY_ID, false).define(DATA_ID_FLAGS, (byte) 0);
    }

    @Override
    public boolean isBaby() {
        return entityData.get(DATA_BABY_ID);
    }

    @Override
    public boolean canSprint() {
        return true;
    }

    /** Mounted unless the player sneaks. */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        return player.isSecondaryUseActive() || isVehicle() ? InteractionResult.PASS : InteractionResult.SUCCESS;
    }

    public boolean canJump() {
        return true;
    }

    public int getJumpCooldown() {
        return 0;
    }

    /** A charged jump: full above 90% of the bar, else 40% plus up to 40% more. */
    public void onPlayerJump(int power) {
        // Unlike Minecraft, this stub sets the pending scale without requiring a saddle, and a
        // positive power never makes the horse rear.
        if (power < 0) power = 0;
        playerJumpPendingScale = power >= 90 ? 1.0F : 0.4F + 0.4F * power / 90.0F;
    }

    @Override
    public LivingEntity getControllingPassenger() {
        // Here any first-passenger player controls the horse; Minecraft gives a player rider
        // control only when the horse is saddled.
        return !getPassengers().isEmpty() && getPassengers().getFirst() instanceof Player player ? player : null;
    }
}
