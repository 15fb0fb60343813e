/*
 * Rebuilds a live wind charge from a stored snapshot and later copies its state back into that
 * same snapshot object. The constructor pushes identity, metadata, position, rotation, velocity,
 * projectile fields, ground state and fluid trackers into the entity. Fields without usable
 * setters are written through VarHandles. `save` reads each of those values back into the
 * snapshot, so a constructor-then-save round trip reproduces the stored fields. While the actor is
 * live, `apply` feeds remote updates into it, and `box` gives a snapshot's bounds without building
 * an entity.
 */
package ac.epsilon.world.client;

import ac.epsilon.entity.Entities;
import ac.epsilon.sim.Vec3;

import java.lang.invoke.VarHandle;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityFluidInteraction;
import net.minecraft.world.entity.EntityReference;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.hurtingprojectile.windcharge.WindCharge;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;

/**
 * A real wind charge restored from a saved snapshot, whose state is written back to that snapshot on save.
 */
final class ChargeActor extends WindCharge implements ModeledActor {
    /**
     * Handles on fields of Projectile, WindCharge and Entity that the constructor writes and
     * `save` reads back. They are resolved once when the class loads.
     */
    private static final VarHandle LEFT_OWNER = EntityState.field(Projectile.class, "leftOwner", boolean.class);
    private static final VarHandle SHOT = EntityState.field(Projectile.class, "hasBeenShot", boolean.class);
    private static final VarHandle NO_DEFLECT = EntityState.field(WindCharge.class, "noDeflectTicks", int.class);
    private static final VarHandle FLUIDS = EntityState.field(Entity.class, "fluidInteraction",
            EntityFluidInteraction.class);
    private static final VarHandle TRACKERS = EntityState.field(EntityFluidInteraction.class, "trackerByFluid",
            Map.class);
    /**
     * The nested Tracker type is found by its simple name among the declared classes. If no such
     * class exists, `orElseThrow` fails class initialization, because HEIGHT and EYES need the
     * type to resolve.
     */
    private static final Class<?> TRACKER = Arrays.stream(EntityFluidInteraction.class.getDeclaredClasses())
            .filter(type -> type.getSimpleName().equals("Tracker")).findFirst().orElseThrow();
    private static final VarHandle HEIGHT = EntityState.field(TRACKER, "height", double.class);
    private static final VarHandle EYES = EntityState.field(TRACKER, "eyesInside", boolean.class);

    /** The snapshot this actor was restored from and saves back into. */
    private final ac.epsilon.entity.WindCharge data;

    ChargeActor(WorldView level, ac.epsilon.entity.WindCharge data) {
        // Identity is set first. The position is then applied both raw and through `setPos`, and
        // the old position and rotation are set separately from the current ones.
        super(type(), level);
        this.data = data;
        setId(data.id);
        setUUID(data.uuid);
        EntityState.restoreMetadata(this, data.metadata);
        EntityState.rawPosition(this, RemoteActor.vector(data.position));
        setPos(RemoteActor.vector(data.position));
        setOldPosAndRot(RemoteActor.vector(data.oldPosition), data.oldYaw, data.oldPitch);
        setYRot(data.yaw);
        setXRot(data.pitch);
        // Restores the codec base to the stored packet position, so later relative movement
        // packets are decoded from the same origin as before the snapshot.
        getPositionCodec().setBase(RemoteActor.vector(data.packetPosition));
        setDeltaMovement(RemoteActor.vector(data.velocity));

        // A null owner UUID means no owner reference. `save` maps back with `getUUID`, so both
        // directions preserve null.
        owner = data.owner == null ? null : EntityReference.of(data.owner);
        tickCount = data.ticks;
        boardingCooldown = data.boardingCooldown;
        accelerationPower = data.acceleration;
        // These three values are written through handles. `save` reads them back with casts to the
        // declared primitive types.
        LEFT_OWNER.set(this, data.leftOwner);
        SHOT.set(this, data.shot);
        NO_DEFLECT.set(this, data.noDeflectTicks);
        firstTick = data.firstTick;

        // The supporting block is stored as a nullable packed long. `Optional.ofNullable` turns
        // null into an empty Optional, and `save` repacks it with `asLong`, using `orElse(null)`.
        EntityState.ground(this, data.onGround, data.onGroundNoBlocks,
                Optional.ofNullable(data.supportingBlock).map(BlockPos::of));
        EntityState.metadata(this, DATA_SHARED_FLAGS_ID, data.flags);
        // The pose is stored as an enum constant name. An unknown name makes `Pose.valueOf` throw,
        // which aborts construction.
        EntityState.metadata(this, DATA_POSE, Pose.valueOf(data.pose));
        setRemainingFireTicks(data.fireTicks);
        fallDistance = data.fallDistance;
        stuckSpeedMultiplier = RemoteActor.vector(data.stuckSpeed);
        isInPowderSnow = data.inPowderSnow;
        wasInPowderSnow = data.wasInPowderSnow;
        wasTouchingWater = data.touchingWater;
        wasEyeInWater = data.wasEyeInWater;
        // The water and lava trackers are written last, through the fluid interaction map.
        restoreFluid(FluidTags.WATER, data.water);
        restoreFluid(FluidTags.LAVA, data.lava);
    }

    @SuppressWarnings("unchecked")
    private static EntityType<WindCharge> type() {
        // Resolves the entity type by its default-namespace identifier. The unchecked cast narrows
        // the registry result to `EntityType<WindCharge>`.
        return (EntityType<WindCharge>) BuiltInRegistries.ENTITY_TYPE.getValue(
                Identifier.withDefaultNamespace("wind_charge"));
    }

    @Override
    public Entity entity() {
        return this;
    }

    public int countPlayerPassengers() {
        // `data` is still null if this runs from the superclass constructor, before the field is
        // assigned, so the guard answers 0 for such calls. Passengers are counted only when the
        // world's modeled entry for this ID is this very snapshot object.
        if (data == null) return 0;
        Entities entities = ((WorldView) level()).state.entities;
        return entities.modeled(data.id) == data
                ? entities.riding.countPlayerPassengers(data.id, entities::isPlayer) : 0;
    }

    /** Bounding box of a snapshot, computed without constructing an entity. */
    static AABB box(ac.epsilon.entity.WindCharge data) {
        // The box is centered horizontally on the snapshot position with half the type's width as
        // its radius. Vertically it starts a fixed offset below the position and spans the type's
        // height upward.
        EntityDimensions dimensions = type().getDimensions();
        float radius = dimensions.width() / 2.0F;
        float height = dimensions.height();
        Vec3 position = data.position;
        return new AABB(position.x() - radius, position.y() - 0.15000000596046448D, position.z() - radius,
                position.x() + radius, position.y() - 0.15000000596046448D + height, position.z() + radius);
    }

    private void restoreFluid(TagKey<Fluid> type, ac.epsilon.entity.WindCharge.Fluid value) {
        // Looks up the tracker for the given fluid tag in the entity's tracker map, then
        // overwrites its height and eyes-inside flag.
        Map<?, ?> trackers = (Map<?, ?>) TRACKERS.get(FLUIDS.get(this));
        Object tracker = trackers.get(type);
        HEIGHT.set(tracker, value.height());
        EYES.set(tracker, value.eyesInside());
    }

    @Override
    public AABB getFluidInteractionBox() {
        // Lets the level adjust the box that the superclass computes.
        return ((WorldView) level()).fluidInteractionBox(super.getFluidInteractionBox());
    }

    @Override
    public void apply(Entities.RemoteUpdate update) {
        // Motion updates are consumed first. Otherwise a power update replaces the acceleration
        // and a data update is merged into the metadata. Any other update kind is ignored.
        if (EntityMotion.receive(this, update)) return;
        if (update instanceof Entities.Power power) accelerationPower = power.acceleration();
        else if (update instanceof Entities.Data metadata) EntityState.receiveMetadata(this, metadata);
    }

    @Override
    public void save() {
        // The previous metadata is passed in, so the snapshot is built relative to what was
        // stored.
        data.metadata = EntityState.metadataSnapshot(this, data.metadata);
        data.position = RemoteActor.vector(position());
        data.oldPosition = RemoteActor.vector(oldPosition());
        data.packetPosition = RemoteActor.vector(getPositionCodec().getBase());
        data.velocity = RemoteActor.vector(getDeltaMovement());
        data.yaw = getYRot();
        data.pitch = getXRot();
        data.oldYaw = yRotO;
        data.oldPitch = xRotO;
        data.owner = owner == null ? null : owner.getUUID();
        data.ticks = tickCount;
        data.boardingCooldown = boardingCooldown;
        data.acceleration = accelerationPower;
        data.leftOwner = (boolean) LEFT_OWNER.get(this);
        data.shot = (boolean) SHOT.get(this);
        data.noDeflectTicks = (int) NO_DEFLECT.get(this);
        data.firstTick = firstTick;
        data.onGround = onGround();
        data.onGroundNoBlocks = EntityState.noSupport(this);
        data.supportingBlock = mainSupportingBlockPos.map(BlockPos::asLong).orElse(null);
        data.flags = getEntityData().get(DATA_SHARED_FLAGS_ID);
        data.pose = getPose().name();
        data.fireTicks = getRemainingFireTicks();
        data.fallDistance = fallDistance;
        data.stuckSpeed = RemoteActor.vector(stuckSpeedMultiplier);
        data.inPowderSnow = isInPowderSnow;
        data.wasInPowderSnow = wasInPowderSnow;
        data.touchingWater = wasTouchingWater;
        data.wasEyeInWater = wasEyeInWater;
        // Fluid state is taken from the entity's public queries rather than the trackers. The
        // constructor writes these same values back into the trackers on restore.
        data.water = new ac.epsilon.entity.WindCharge.Fluid(getFluidHeight(FluidTags.WATER),
                isEyeInFluid(FluidTags.WATER));
        data.lava = new ac.epsilon.entity.WindCharge.Fluid(getFluidHeight(FluidTags.LAVA),
                isEyeInFluid(FluidTags.LAVA));
    }
}
