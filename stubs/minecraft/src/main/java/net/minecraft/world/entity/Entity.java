/* Stands in for Minecraft (not its code): the base of every entity. */
package net.minecraft.world.entity;

import com.google.common.collect.ImmutableList;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.VecDeltaCodec;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockCollisions;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Portal;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityAccess;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.scores.Team;

/**
 * An entity: position, motion, rotation, size, riding links, synched data and fluid contact. The
 * client runs only plain bookkeeping here; the movement physics belong to whoever drives it.
 */
public abstract class Entity implements SyncedDataHolder, EntityAccess {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    protected static final EntityDataAccessor<Byte> DATA_SHARED_FLAGS_ID =
            SynchedEntityData.defineId(Entity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Integer> DATA_AIR_SUPPLY_ID = SynchedEntityData.defineId(Entity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Optional<Component>> DATA_CUSTOM_NAME =
            SynchedEntityData.defineId(Entity.class, EntityDataSerializers.OPTIONAL_COMPONENT);
    private static final EntityDataAccessor<Boolean> DATA_CUSTOM_NAME_VISIBLE =
            SynchedEntityData.defineId(Entity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_SILENT = SynchedEntityData.defineId(Entity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_NO_GRAVITY = SynchedEntityData.defineId(Entity.class, EntityDataSerializers.BOOLEAN);
    protected static final EntityDataAccessor<Pose> DATA_POSE = SynchedEntityData.defineId(Entity.class, EntityDataSerializers.POSE);
    private static final EntityDataAccessor<Integer> DATA_TICKS_FROZEN = SynchedEntityData.defineId(Entity.class, EntityDataSerializers.INT);

    private final EntityType<?> type;
    private int id = ENTITY_COUNTER.incrementAndGet();
    /**
     * Minecraft draws a new entity's UUID from the entity's own random source; here it comes from
     * UUID.randomUUID instead.
     */
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    public boolean blocksBuilding;
    private ImmutableList<Entity> passengers = ImmutableList.of();
    protected int boardingCooldown;
    private Entity vehicle;
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    private AABB bb;
    private boolean onGround;
    private boolean onGroundNoBlocks;
    public Optional<BlockPos> mainSupportingBlockPos = Optional.empty();
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean verticalCollisionBelow;
    public boolean minorHorizontalCollision;
    public double fallDistance;
    public int tickCount;
    private int remainingFireTicks;
    protected boolean wasTouchingWater;
    protected boolean wasEyeInWater;
    public boolean noPhysics;
    public boolean isInPowderSnow;
    public boolean wasInPowderSnow;
    protected boolean firstTick = true;
    protected Vec3 stuckSpeedMultiplier = Vec3.ZERO;
    protected final SynchedEntityData entityData;
    private EntityDimensions dimensions;
    private float eyeHeight;
    private RemovalReason removalReason;
    private EntityInLevelCallback levelCallback = EntityInLevelCallback.NULL;
    private final VecDeltaCodec packetPositionCodec = new VecDeltaCodec();
    protected PortalProcessor portalProcess;
    private final ArrayDeque<Movement> movementThisTick = new ArrayDeque<>();
    private Vec3 lastKnownPosition;
    private Vec3 lastKnownSpeed = Vec3.ZERO;
    private BlockState inBlockState;
    private final EntityFluidInteraction fluidInteraction = new EntityFluidInteraction(Set.of(FluidTags.WATER, FluidTags.LAVA));

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        this.eyeHeight = dimensions.eyeHeight();
        this.bb = dimensions.makeBoundingBox(0, 0, 0);
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        builder.define(DATA_SHARED_FLAGS_ID, (byte) 0).define(DATA_AIR_SUPPLY_ID, 300).define(DATA_CUSTOM_NAME, Optional.empty())
                .define(DATA_CUSTOM_NAME_VISIBLE, false).define(DATA_SILENT, false).define(DATA_NO_GRAVITY, false)
                .define(DATA_POSE, Pose.STANDING).define(DATA_TICKS_FROZEN, 0);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    /** Subclasses add the defaults of their own synched values. */
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
        if (DATA_POSE.equals(accessor)) refreshDimensions();
    }

    public void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values) {
    }

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public String getScoreboardName() {
        return uuid.toString();
    }

    public Level level() {
        return level;
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public PermissionSet permissions() {
        return PermissionSet.NO_PERMISSIONS;
    }

    public Team getTeam() {
        return level.getScoreboard().getPlayersTeam(getScoreboardName());
    }

    // Position and box

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public double getEyeY() {
        return position.y + eyeHeight;
    }

    public Vec3 getEyePosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, getX()), Mth.lerp(partialTick, yo, getY()) + eyeHeight,
                Mth.lerp(partialTick, zo, getZ()));
    }

    /** The look direction: yaw 0 faces +Z, yaw 90 faces -X, pitch 90 faces down. */
    public Vec3 getViewVector(float partialTick) {
        float pitch = getViewXRot(partialTick) * Mth.DEG_TO_RAD;
        float yaw = -getViewYRot(partialTick) * Mth.DEG_TO_RAD;
        float cosPitch = Mth.cos(pitch);
        return new Vec3(Mth.sin(yaw) * cosPitch, -Mth.sin(pitch), Mth.cos(yaw) * cosPitch);
    }

    public float getEyeHeight() {
        return eyeHeight;
    }

    public BlockPos blockPosition() {
        return blockPosition;
    }

    public ChunkPos chunkPosition() {
        return new ChunkPos(blockPosition.getX() >> 4, blockPosition.getZ() >> 4);
    }

    /** Sets the position without touching the box; unchanged coordinates leave everything as is. */
    public void setPosRaw(double x, double y, double z) {
        // Minecraft also clears its cached in-block state when the block position changes; this
        // stub never reads or clears inBlockState.
        if (position.x == x && position.y == y && position.z == z) return;
        position = new Vec3(x, y, z);
        blockPosition = BlockPos.containing(x, y, z);
        levelCallback.onMove();
    }

    public void setPos(double x, double y, double z) {
        setPosRaw(x, y, z);
        setBoundingBox(makeBoundingBox());
    }

    public void setPos(Vec3 position) {
        setPos(position.x, position.y, position.z);
    }

    protected AABB makeBoundingBox() {
        return makeBoundingBox(position);
    }

    protected AABB makeBoundingBox(Vec3 position) {
        return dimensions.makeBoundingBox(position);
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public void setBoundingBox(AABB box) {
        bb = box;
    }

    public Vec3 oldPosition() {
        return new Vec3(xOld, yOld, zOld);
    }

    public void setOldPos() {
        xo = xOld = getX();
        yo = yOld = getY();
        zo = zOld = getZ();
    }

    public void setOldRot() {
        yRotO = getYRot();
        xRotO = getXRot();
    }

    public void setOldPosAndRot() {
        setOldPos();
        setOldRot();
    }

    public void setOldPosAndRot(Vec3 position, float yRot, float xRot) {
        xo = xOld = position.x;
        yo = yOld = position.y;
        zo = zOld = position.z;
        yRotO = yRot;
        xRotO = xRot;
    }

    /** Places the entity, its old position and rotation included, without interpolation. */
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPosRaw(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
        setPos(x, y, z);
    }

    public void snapTo(Vec3 position, float yRot, float xRot) {
        snapTo(position.x, position.y, position.z, yRot, xRot);
    }

    /** As snapTo, with the horizontal position kept inside the world. */
    public void absSnapTo(double x, double y, double z, float yRot, float xRot) {
        snapTo(Mth.clamp(x, -3.0E7, 3.0E7), y, Mth.clamp(z, -3.0E7, 3.0E7), yRot % 360.0F,
                Mth.clamp(xRot, -90.0F, 90.0F) % 360.0F);
    }

    public void moveOrInterpolateTo(Vec3 position, float yRot, float xRot) {
        InterpolationHandler interpolation = getInterpolation();
        if (interpolation != null) {
            interpolation.interpolateTo(position, yRot, xRot);
        } else {
            setPos(position);
            setRot(yRot, xRot);
        }
    }

    /** Missing parts keep the pending target, or the current value when nothing is pending. */
    public void moveOrInterpolateTo(Optional<Vec3> position, Optional<Float> yRot, Optional<Float> xRot) {
        InterpolationHandler interpolation = getInterpolation();
        moveOrInterpolateTo(position.orElseGet(() -> interpolation != null ? interpolation.position() : position()),
                yRot.orElseGet(() -> interpolation != null ? interpolation.yRot() : getYRot()),
                xRot.orElseGet(() -> interpolation != null ? interpolation.xRot() : getXRot()));
    }

    public InterpolationHandler getInterpolation() {
        return null;
    }

    public boolean isInterpolating() {
        InterpolationHandler interpolation = getInterpolation();
        return interpolation != null && interpolation.hasActiveInterpolation();
    }

    public VecDeltaCodec getPositionCodec() {
        return packetPositionCodec;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 movement) {
        deltaMovement = movement;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public void addDeltaMovement(Vec3 movement) {
        setDeltaMovement(deltaMovement.add(movement));
    }

    public void lerpMotion(Vec3 movement) {
        setDeltaMovement(movement);
    }

    public void lerpHeadTo(float yaw, int steps) {
    }

    // Rotation

    public float getYRot() {
        return yRot;
    }

    /** Non-finite angles are ignored. */
    public void setYRot(float yRot) {
        // A non-finite yaw is dropped silently here, where Minecraft also logs it before
        // discarding it.
        if (Float.isFinite(yRot)) this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    /** Non-finite angles are ignored; pitch is kept within -90..90. */
    public void setXRot(float xRot) {
        if (Float.isFinite(xRot)) this.xRot = Math.clamp(xRot % 360.0F, -90.0F, 90.0F);
    }

    protected void setRot(float yRot, float xRot) {
        setYRot(yRot % 360.0F);
        setXRot(xRot % 360.0F);
    }

    public float getViewYRot(float partialTick) {
        return partialTick == 1.0F ? getYRot() : Mth.lerp(partialTick, yRotO, getYRot());
    }

    public float getViewXRot(float partialTick) {
        return partialTick == 1.0F ? getXRot() : Mth.lerp(partialTick, xRotO, getXRot());
    }

    // Ground

    public boolean onGround() {
        return onGround;
    }

    /**
     * Records ground contact and the block supporting the feet: the nearest block whose shape
     * touches the box bottom. Without one the last support is kept, unless the entity already
     * stood on no block.
     */
    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
        if (!onGround) {
            onGroundNoBlocks = false;
            mainSupportingBlockPos = Optional.empty();
            return;
        }
        AABB feet = new AABB(bb.minX, bb.minY - 1.0E-6, bb.minZ, bb.maxX, bb.minY, bb.maxZ);
        BlockCollisions<BlockPos> blocks = new BlockCollisions<>(level, CollisionContext.of(this), feet, false,
                (pos, shape) -> pos.immutable());
        BlockPos nearest = null;
        double distance = Double.MAX_VALUE;
        while (blocks.hasNext()) {
            BlockPos candidate = blocks.next();
            double next = candidate.distToCenterSqr(position);
            if (next < distance || next == distance && (nearest == null || nearest.compareTo(candidate) < 0)) {
                nearest = candidate;
                distance = next;
            }
        }
        if (nearest != null || onGroundNoBlocks) mainSupportingBlockPos = Optional.ofNullable(nearest);
        onGroundNoBlocks = nearest == null;
    }

    // Flags and synched data

    protected boolean getSharedFlag(int flag) {
        return (entityData.get(DATA_SHARED_FLAGS_ID) & 1 << flag) != 0;
    }

    protected void setSharedFlag(int flag, boolean value) {
        byte flags = entityData.get(DATA_SHARED_FLAGS_ID);
        entityData.set(DATA_SHARED_FLAGS_ID, (byte) (value ? flags | 1 << flag : flags & ~(1 << flag)));
    }

    public boolean isShiftKeyDown() {
        return getSharedFlag(1);
    }

    public boolean isSprinting() {
        return getSharedFlag(3);
    }

    public void setSprinting(boolean sprinting) {
        setSharedFlag(3, sprinting);
    }

    public boolean isCrouching() {
        return getPose() == Pose.CROUCHING;
    }

    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    public boolean isDescending() {
        return isShiftKeyDown();
    }

    public Pose getPose() {
        return entityData.get(DATA_POSE);
    }

    public void setPose(Pose pose) {
        entityData.set(DATA_POSE, pose);
    }

    public boolean isNoGravity() {
        return entityData.get(DATA_NO_GRAVITY);
    }

    public void setNoGravity(boolean noGravity) {
        entityData.set(DATA_NO_GRAVITY, noGravity);
    }

    public int getRemainingFireTicks() {
        return remainingFireTicks;
    }

    public void setRemainingFireTicks(int ticks) {
        remainingFireTicks = ticks;
    }

    // Size

    public EntityDimensions getDimensions(Pose pose) {
        return type.getDimensions();
    }

    /** Takes the size of the current pose and rebuilds the box around the position. */
    public void refreshDimensions() {
        // On the server, Minecraft also nudges an entity whose box grew so that it fits into free
        // space; this stub never moves the entity when its size changes.
        dimensions = getDimensions(getPose());
        eyeHeight = dimensions.eyeHeight();
        setBoundingBox(makeBoundingBox());
    }

    // Fluids

    public double getFluidHeight(TagKey<Fluid> fluid) {
        return fluidInteraction.getFluidHeight(fluid);
    }

    public boolean isEyeInFluid(TagKey<Fluid> fluid) {
        return fluidInteraction.isEyeInFluid(fluid);
    }

    public boolean isInWater() {
        return wasTouchingWater;
    }

    public boolean isUnderWater() {
        return isEyeInFluid(FluidTags.WATER);
    }

    public boolean isInLava() {
        return !firstTick && getFluidHeight(FluidTags.LAVA) > 0.0;
    }

    /** The box fluid contact is measured in; null means no contact. */
    public AABB getFluidInteractionBox() {
        return getBoundingBox().deflate(0.001);
    }

    protected void updateFluidInteraction() {
        fluidInteraction.update(level, getFluidInteractionBox(), getEyeY());
        // Touching water here only updates the contact flags; in Minecraft it also pushes the
        // entity with the current, resets its fall distance and puts out its fire.
        wasTouchingWater = getFluidHeight(FluidTags.WATER) > 0.0;
        wasEyeInWater = isEyeInFluid(FluidTags.WATER);
    }

    // Ticking

    public void tick() {
        baseTick();
        InterpolationHandler interpolation = getInterpolation();
        if (interpolation != null && interpolation.hasActiveInterpolation()) interpolation.interpolate();
    }

    /** Per-tick bookkeeping: boarding cooldown, fluid contact, fire, first tick. */
    public void baseTick() {
        // Minecraft's base tick does much more, such as leaving a removed vehicle, portal travel,
        // powder snow freezing, fire damage, and lava and void checks. This stub keeps only these
        // steps, and fire here just counts down, even for fire-immune entities.
        if (boardingCooldown > 0) boardingCooldown--;
        updateFluidInteraction();
        if (remainingFireTicks > 0) remainingFireTicks--;
        firstTick = false;
    }

    /** A passenger's tick: no own motion, then placed on its vehicle. */
    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (isPassenger()) getVehicle().positionRider(this);
    }

    public void handleEntityEvent(byte id) {
    }

    public boolean hurtClient(DamageSource source) {
        return true;
    }

    /** Spawns the entity as the add-entity packet describes. */
    public void recreateFromPacket(ClientboundAddEntityPacket packet) {
        packetPositionCodec.setBase(new Vec3(packet.getX(), packet.getY(), packet.getZ()));
        snapTo(packet.getX(), packet.getY(), packet.getZ(), packet.getYRot(), packet.getXRot());
        setId(packet.getId());
        setUUID(packet.getUUID());
        setDeltaMovement(packet.getMovement());
    }

    // Blocks touched

    /** Lets every block the entity's box passed through this tick act on it. */
    protected void applyEffectsFromBlocks() {
        // Minecraft finds these blocks by walking along each movement step and gathers their
        // effects in a step-ordered collector before applying them. This stub visits every
        // position of each swept, slightly shrunk box once, in x, y, z order, and calls
        // entityInside on it at once.
        if (portalProcess != null) portalProcess.setAsInsidePortalThisTick(false);
        List<Movement> movements = movementThisTick.isEmpty()
                ? List.of(new Movement(oldPosition(), position(), Optional.empty())) : new ArrayList<>(movementThisTick);
        movementThisTick.clear();
        Set<BlockPos> visited = new HashSet<>();
        for (Movement movement : movements) {
            AABB from = makeBoundingBox(movement.from());
            AABB to = makeBoundingBox(movement.to());
            AABB swept = new AABB(Math.min(from.minX, to.minX), Math.min(from.minY, to.minY), Math.min(from.minZ, to.minZ),
                    Math.max(from.maxX, to.maxX), Math.max(from.maxY, to.maxY), Math.max(from.maxZ, to.maxZ)).deflate(1.0E-5);
            for (int x = Mth.floor(swept.minX); x <= Mth.floor(swept.maxX); x++) {
                for (int y = Mth.floor(swept.minY); y <= Mth.floor(swept.maxY); y++) {
                    for (int z = Mth.floor(swept.minZ); z <= Mth.floor(swept.maxZ); z++) {
                        BlockPos pos = new BlockPos(x, y, z);
                        if (visited.add(pos)) level.getBlockState(pos).entityInside(level, pos, this);
                    }
                }
            }
        }
    }

    public boolean canUsePortal(boolean allowPassengers) {
        return (allowPassengers || !isPassenger()) && isAlive();
    }

    public void setAsInsidePortal(Portal portal, BlockPos pos) {
        // In Minecraft, an entity on portal cooldown only has its cooldown renewed, the entry
        // position is stored as an immutable copy, and a known portal is updated at most once per
        // tick. This stub has no cooldown and keeps the position object it is given.
        if (portalProcess != null && portalProcess.isSamePortal(portal)) {
            portalProcess.updateEntryPosition(pos);
            portalProcess.setAsInsidePortalThisTick(true);
        } else {
            portalProcess = new PortalProcessor(portal, pos);
        }
    }

    // Riding

    public List<Entity> getPassengers() {
        return passengers;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public Entity getRootVehicle() {
        Entity root = this;
        while (root.isPassenger()) root = root.getVehicle();
        return root;
    }

    public boolean hasPassenger(Entity entity) {
        return passengers.contains(entity);
    }

    public boolean hasIndirectPassenger(Entity entity) {
        for (Entity passenger : passengers) {
            if (passenger.equals(entity) || passenger.hasIndirectPassenger(entity)) return true;
        }
        return false;
    }

    public boolean isPassengerOfSameVehicle(Entity other) {
        return getRootVehicle() == other.getRootVehicle();
    }

    public int countPlayerPassengers() {
        int count = 0;
        for (Entity passenger : passengers) count += (passenger instanceof Player ? 1 : 0) + passenger.countPlayerPassengers();
        return count;
    }

    public LivingEntity getControllingPassenger() {
        return null;
    }

    /** The vehicle this entity steers, or null. */
    public Entity getControlledVehicle() {
        return vehicle != null && vehicle.getControllingPassenger() == this ? vehicle : null;
    }

    /** Whether a player riding it may sprint. */
    public boolean canSprint() {
        return false;
    }

    /** Seats the passenger at this entity's passenger point, offset by its own vehicle point. */
    public void positionRider(Entity passenger) {
        if (!hasPassenger(passenger)) return;
        Vec3 seat = position().add(dimensions.attachments().get(EntityAttachment.PASSENGER, passengers.indexOf(passenger), yRot));
        Vec3 offset = passenger.dimensions.attachments().get(EntityAttachment.VEHICLE, 0, passenger.yRot);
        passenger.setPos(seat.subtract(offset));
    }

    public void stopRiding() {
        if (vehicle == null) return;
        Entity previous = vehicle;
        vehicle = null;
        previous.passengers = ImmutableList.copyOf(previous.passengers.stream().filter(entity -> entity != this).toList());
        boardingCooldown = 60;
    }

    // Collisions and picking

    public boolean canBeCollidedWith(Entity entity) {
        return false;
    }

    public boolean canCollideWith(Entity entity) {
        return entity.canBeCollidedWith(this) && !isPassengerOfSameVehicle(entity);
    }

    /** Whether the block, placed at the position, would overlap this entity's box. */
    public boolean isColliding(BlockPos pos, BlockState state) {
        return net.minecraft.world.phys.shapes.Shapes.joinIsNotEmpty(state.getCollisionShape(level, pos, CollisionContext.of(this))
                .move(pos), net.minecraft.world.phys.shapes.Shapes.create(getBoundingBox()),
                net.minecraft.world.phys.shapes.BooleanOp.AND);
    }

    /** A player using this entity; nothing happens unless the entity reacts. */
    public net.minecraft.world.InteractionResult interact(Player player, net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    public boolean isAttackable() {
        return true;
    }

    public boolean isPushable() {
        return false;
    }

    public boolean isPickable() {
        return false;
    }

    public float getPickRadius() {
        return 0.0F;
    }

    public boolean isSpectator() {
        return false;
    }

    /** True when this side runs the entity's movement: a vehicle the local player controls. */
    public boolean isLocalInstanceAuthoritative() {
        LivingEntity controller = getControllingPassenger();
        return controller instanceof Player player ? player.isLocalPlayer() : !level.isClientSide();
    }

    // Life

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public void setRemoved(RemovalReason reason) {
        // Minecraft also unseats the passengers, and makes the entity leave its vehicle when the
        // reason destroys it, before notifying. This stub records only the first reason and
        // notifies the callback on every call.
        if (removalReason == null) removalReason = reason;
        levelCallback.onRemove(reason);
    }

    public void setLevelCallback(EntityInLevelCallback callback) {
        levelCallback = callback;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + " " + type + " " + position + "]";
    }

    /** Why an entity left the level. */
    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION }

    /** One step of this tick's movement, from and to, for block effects. */
    private record Movement(Vec3 from, Vec3 to, Optional<Vec3> axisDependentOriginalMovement) {
    }
}
