package ac.epsilon.entity;

import ac.epsilon.inventory.Item;
import ac.epsilon.sim.AABB;
import ac.epsilon.sim.Body;
import ac.epsilon.sim.Vec3;

import com.github.retrooper.packetevents.protocol.player.EquipmentSlot;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import lombok.Generated;

/**
 * A {@link ModeledEntity} for any tracked entity type without a dedicated class. The concrete
 * shape of the entity is carried by the optional {@link #kind} component.
 */
public final class GenericEntity implements ModeledEntity {
    public final int id;
    public final UUID uuid;
    public final String type;
    /** The raw tracked metadata. */
    public Entities.Metadata metadata;
    public EntityTransform transform;
    public EntityLerp interpolation;
    public Physics physics;
    /** Vanilla's {@code tickCount}. */
    public int ticks;
    /** The dismount cooldown, set by {@link #dismounted()}. */
    public int boardingCooldown;
    /** The state a living entity tracks, {@code null} for everything else. */
    public Living living;
    public BodyControl bodyControl;
    public Leash leash;
    /** The state a specific entity kind tracks, {@code null} for everything else. */
    public Kind kind;
    /** Opaque scratch state; not part of equality. */
    public Object parked;

    public GenericEntity(int id, UUID uuid, String type) {
        this.id = id;
        this.uuid = uuid;
        this.type = type;
    }

    @Override
    public int id() {
        return id;
    }

    @Override
    public UUID uuid() {
        return uuid;
    }

    @Override
    public String type() {
        return type;
    }

    @Override
    public Vec3 position() {
        return transform.position();
    }

    @Override
    public void dismounted() {
        boardingCooldown = 60;
    }

    @Override
    public GenericEntity copy(Item.Copies items) {
        var copy = new GenericEntity(id, uuid, type);
        copy.metadata = metadata;
        copy.transform = transform;
        copy.interpolation = interpolation;
        copy.physics = physics;
        copy.ticks = ticks;
        copy.boardingCooldown = boardingCooldown;
        copy.living = living == null ? null : living.copy(items);
        copy.bodyControl = bodyControl;
        copy.leash = leash;
        copy.kind = kind;
        copy.parked = parked;
        return copy;
    }

    @Override
    @Generated
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof GenericEntity other)) return false;
        return id == other.id
                && ticks == other.ticks
                && boardingCooldown == other.boardingCooldown
                && Objects.equals(uuid, other.uuid)
                && Objects.equals(type, other.type)
                && Objects.equals(metadata, other.metadata)
                && Objects.equals(transform, other.transform)
                && Objects.equals(interpolation, other.interpolation)
                && Objects.equals(physics, other.physics)
                && Objects.equals(living, other.living)
                && Objects.equals(bodyControl, other.bodyControl)
                && Objects.equals(leash, other.leash)
                && Objects.equals(kind, other.kind);
    }

    @Override
    @Generated
    public int hashCode() {
        int result = 1;
        result = result * 59 + id;
        result = result * 59 + ticks;
        result = result * 59 + boardingCooldown;
        result = result * 59 + (uuid == null ? 43 : uuid.hashCode());
        result = result * 59 + (type == null ? 43 : type.hashCode());
        result = result * 59 + (metadata == null ? 43 : metadata.hashCode());
        result = result * 59 + (transform == null ? 43 : transform.hashCode());
        result = result * 59 + (interpolation == null ? 43 : interpolation.hashCode());
        result = result * 59 + (physics == null ? 43 : physics.hashCode());
        result = result * 59 + (living == null ? 43 : living.hashCode());
        result = result * 59 + (bodyControl == null ? 43 : bodyControl.hashCode());
        result = result * 59 + (leash == null ? 43 : leash.hashCode());
        result = result * 59 + (kind == null ? 43 : kind.hashCode());
        return result;
    }

    /** The physics-specific simulation state of the entity. */
    public record Physics(
            boolean noPhysics,
            boolean firstTick,
            Collisions collisions,
            double fallDistance,
            Vec3 stuckSpeed,
            boolean inPowderSnow,
            boolean wasInPowderSnow,
            boolean touchingWater,
            boolean wasEyeInWater,
            Fluid water,
            Fluid lava,
            Vec3 lastKnownPosition,
            Vec3 lastKnownSpeed,
            List<Body.Movement> movements,
            int fireTicks,
            Integer inBlockState,
            boolean blocksBuilding) {

        public Physics {
            movements = List.copyOf(movements);
        }
    }

    public record Collisions(boolean horizontal, boolean vertical, boolean below, boolean minor) {
    }

    /** Fluid submersion height and whether the eyes are inside the fluid. */
    public record Fluid(double height, boolean eyesInside) {
    }

    /** State only a living entity tracks, vanilla's {@code LivingEntity} fields. */
    public static final class Living {
        public EntityAttributes attributes;
        public Motion motion;
        public Head head;
        public Map<String, EffectInstance> effects = Map.of();
        public final Map<EquipmentSlot, Item> equipment = new EnumMap<>(EquipmentSlot.class);
        /** The item of the active use. */
        public Item usedItem = Item.EMPTY;
        /** The item the last spin attack used, or {@code null}. */
        public Item spinItem;
        /** Vanilla's {@code useItemRemaining}. */
        public int useRemaining;
        public boolean baby;

        // Bit masks of the equipment slots holding the very same object as the used item or the
        // spin item; equality compares these reference relations, which copies preserve.
        private int usedEquipment() {
            return equipmentReferences(usedItem);
        }

        private int spinEquipment() {
            return equipmentReferences(spinItem);
        }

        private boolean usedForSpin() {
            return usedItem == spinItem;
        }

        private int equipmentReferences(Item item) {
            var slots = 0;
            for (var entry : equipment.entrySet()) {
                if (entry.getValue() == item) slots |= 1 << entry.getKey().ordinal();
            }
            return slots;
        }

        Living copy(Item.Copies items) {
            var copy = new Living();
            copy.attributes = attributes;
            copy.motion = motion;
            copy.head = head;
            copy.effects = effects;
            equipment.forEach((slot, item) -> copy.equipment.put(slot, items.copy(item)));
            copy.usedItem = items.copy(usedItem);
            copy.spinItem = spinItem == null ? null : items.copy(spinItem);
            copy.useRemaining = useRemaining;
            copy.baby = baby;
            return copy;
        }

        @Override
        @Generated
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof Living other)) return false;
            return useRemaining == other.useRemaining
                    && baby == other.baby
                    && usedEquipment() == other.usedEquipment()
                    && spinEquipment() == other.spinEquipment()
                    && usedForSpin() == other.usedForSpin()
                    && Objects.equals(attributes, other.attributes)
                    && Objects.equals(motion, other.motion)
                    && Objects.equals(head, other.head)
                    && Objects.equals(effects, other.effects)
                    && Objects.equals(equipment, other.equipment)
                    && Objects.equals(usedItem, other.usedItem)
                    && Objects.equals(spinItem, other.spinItem);
        }

        @Override
        @Generated
        public int hashCode() {
            int result = 1;
            result = result * 59 + useRemaining;
            result = result * 59 + (baby ? 79 : 97);
            result = result * 59 + usedEquipment();
            result = result * 59 + spinEquipment();
            result = result * 59 + (usedForSpin() ? 79 : 97);
            result = result * 59 + (attributes == null ? 43 : attributes.hashCode());
            result = result * 59 + (motion == null ? 43 : motion.hashCode());
            result = result * 59 + (head == null ? 43 : head.hashCode());
            result = result * 59 + (effects == null ? 43 : effects.hashCode());
            result = result * 59 + (equipment == null ? 43 : equipment.hashCode());
            result = result * 59 + (usedItem == null ? 43 : usedItem.hashCode());
            result = result * 59 + (spinItem == null ? 43 : spinItem.hashCode());
            return result;
        }
    }

    /** The movement flags and timers of a living entity. */
    public record Motion(
            float strafe,
            float vertical,
            float forward,
            boolean jumping,
            int jumpDelay,
            float speed,
            boolean discardFriction,
            int fallFlyTicks,
            int spinTicks,
            float spinDamage,
            boolean dead,
            int hurtTime,
            int hurtDuration,
            int deathTime,
            int invulnerableTime,
            float absorption,
            boolean swinging,
            String swingHand,
            int swingTime,
            float attackAnimation,
            float oldAttackAnimation,
            long kineticFeedbackTime,
            Walk walk) {
    }

    /** Vanilla's {@code LivingEntity.WalkAnimationState}. */
    public record Walk(float oldSpeed, float speed, float position, float positionScale) {
    }

    /** Last tick's rotation plus the steps still converging on the target rotation. */
    public record Head(float yaw, float oldYaw, float bodyYaw, float oldBodyYaw, double target, int remainingSteps) {
    }

    public record BodyControl(int stableTicks, float stableYaw) {
    }

    /** The leash an entity carries: the delayed holder id and the resolved holder. */
    public record Leash(int delayedHolder, Entities.Identity holder) {
    }

    /** State specific to one kind of entity. */
    public sealed interface Kind permits ShulkerLid, DragonFlight, FallingBlock, Projectile,
            HurtingProjectile, FireworkRocket, FishingHook, Boat, Horse, Camel, Nautilus, Boost {
    }

    /** The shulker lid peek amount and its previous value. */
    public record ShulkerLid(float peek, float oldPeek, Long oldAttachment, int teleportTicks) implements Kind {
    }

    /** The ender dragon's flight history ring and body parts. */
    public record DragonFlight(List<FlightSample> history, int head, int phase, List<Part> parts) implements Kind {
        public DragonFlight {
            history = List.copyOf(history);
            parts = List.copyOf(parts);
        }
    }

    /**
     * One sample of the dragon's flight history.
     *
     * @param y the sample's y
     * @param yRot the sample's heading
     */
    public record FlightSample(double y, float yRot) {
    }

    /** One dragon body part. */
    public record Part(Vec3 position, Vec3 oldPosition, Vec3 renderPosition, AABB bounds) {
    }

    /** Vanilla's {@code FallingBlock}: the block state and the fall time. */
    public record FallingBlock(int blockState, int time) implements Kind {
    }

    /** Vanilla's {@code Projectile} owner state. */
    public record Projectile(
            UUID owner,
            boolean leftOwner,
            boolean leftOwnerChecked,
            boolean shot,
            Entities.Identity deflectedBy) implements Kind {
    }

    /** Vanilla's {@code AbstractHurtingProjectile} acceleration. */
    public record HurtingProjectile(Projectile projectile, double acceleration) implements Kind {
    }

    /** Vanilla's {@code FireworkRocketEntity} attached entity and projectile state. */
    public record FireworkRocket(Projectile projectile, Entities.Identity attachedTo) implements Kind {
    }

    /** Vanilla's {@code FishingHook}: the lifecycle state plus the bite random seed. */
    public record FishingHook(
            Projectile projectile,
            Entities.Identity hookedIn,
            HookState state,
            int life,
            int outOfWaterTime,
            boolean biting,
            long biteSeed) implements Kind {
    }

    public enum HookState {
        FLYING,
        HOOKED_IN_ENTITY,
        BOBBING
    }

    /** Vanilla's {@code Boat} status, inputs and timers. */
    public record Boat(
            String status,
            String oldStatus,
            float outOfControlTicks,
            float deltaRotation,
            boolean inputLeft,
            boolean inputRight,
            boolean inputUp,
            boolean inputDown,
            double waterLevel,
            float landFriction,
            double lastYd) implements Kind {
    }

    /** Vanilla's {@code AbstractHorse} jump and stand animation state. */
    public record Horse(
            float jumpPendingScale,
            boolean allowStandSliding,
            int standCounter,
            float standAnimation,
            float oldStandAnimation) implements Kind {
    }

    public record Camel(Horse horse, int dashCooldown) implements Kind {
    }

    public record Nautilus(float jumpPendingScale, int dashCooldown) implements Kind {
    }

    public record Boost(boolean boosting, int time) implements Kind {
    }

}
