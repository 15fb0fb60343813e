/* Stands in for Minecraft (not its code): boats and rafts. */
package net.minecraft.world.entity.vehicle.boat;

import net.minecraft.network.protocol.game.ServerboundPaddleBoatPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * A boat: collidable, steered by its first passenger. A boat the local player controls reports its
 * paddles to the server each tick (left paddle when turning right or going forward, and the reverse).
 */
public abstract class AbstractBoat extends Entity implements Leashable {
    private static final EntityDataAccessor<Integer> DATA_ID_HURT = SynchedEntityData.defineId(AbstractBoat.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ID_HURTDIR = SynchedEntityData.defineId(AbstractBoat.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_ID_DAMAGE = SynchedEntityData.defineId(AbstractBoat.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> DATA_ID_PADDLE_LEFT =
            SynchedEntityData.defineId(AbstractBoat.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_ID_PADDLE_RIGHT =
            SynchedEntityData.defineId(AbstractBoat.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_ID_BUBBLE_TIME =
            SynchedEntityData.defineId(AbstractBoat.class, EntityDataSerializers.INT);
    private final InterpolationHandler interpolation = new InterpolationHandler(this, 3);
    private float outOfControlTicks;
    private float deltaRotation;
    private boolean inputLeft;
    private boolean inputRight;
    private boolean inputUp;
    private boolean inputDown;
    private double waterLevel;
    private float landFriction;
    private Status status;
    private Status oldStatus;
    private double lastYd;
    private LeashData leashData;

    protected AbstractBoat(EntityType<? extends AbstractBoat> type, Level level) {
        super(type, level);
        blocksBuilding = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_ID_HURT, 0).define(DATA_ID_HURTDIR, 1).define(DATA_ID_DAMAGE, 0.0F)
                .define(DATA_ID_PADDLE_LEFT, false).define(DATA_ID_PADDLE_RIGHT, false).define(DATA_ID_BUBBLE_TIME, 0);
    }

    public void setInput(boolean left, boolean right, boolean up, boolean down) {
        inputLeft = left;
        inputRight = right;
        inputUp = up;
        inputDown = down;
    }

    @Override
    public void tick() {
        super.tick();
        // Only the paddle flags are handled here; Minecraft's boat also works out its water
        // status, floats, turns its input into speed and turning, and moves each tick.
        if (isLocalInstanceAuthoritative() && getControllingPassenger() != null) {
            boolean left = inputRight && !inputLeft || inputUp;
            boolean right = inputLeft && !inputRight || inputUp;
            entityData.set(DATA_ID_PADDLE_LEFT, left);
            entityData.set(DATA_ID_PADDLE_RIGHT, right);
            level().sendPacketToServer(new ServerboundPaddleBoatPacket(left, right));
        }
    }

    @Override
    public InterpolationHandler getInterpolation() {
        return interpolation;
    }

    /** Boarded unless the player sneaks. */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Only sneaking passes here; Minecraft's boat also passes once it has been out of control
        // for 60 ticks.
        return player.isSecondaryUseActive() ? InteractionResult.PASS : InteractionResult.SUCCESS;
    }

    @Override
    public LivingEntity getControllingPassenger() {
        return getPassengers().isEmpty() || !(getPassengers().getFirst() instanceof LivingEntity living) ? null : living;
    }

    @Override
    public boolean canBeCollidedWith(Entity entity) {
        return true;
    }

    @Override
    public boolean canCollideWith(Entity entity) {
        return (entity.canBeCollidedWith(this) || entity.isPushable()) && !isPassengerOfSameVehicle(entity);
    }

    @Override
    public boolean isPushable() {
        return true;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    public LeashData getLeashData() {
        return leashData;
    }

    public void setLeashData(LeashData data) {
        leashData = data;
    }

    /** Where the boat is. */
    public enum Status { IN_WATER, UNDER_WATER, UNDER_FLOWING_WATER, ON_LAND, IN_AIR }
}
