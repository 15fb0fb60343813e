/*
 * Rebuilds a remote player as a live game Player from its stored Remote record, so the game's own
 * logic can run on it, and writes the results back into the record. The constructor copies
 * metadata, attributes, pose, position, rotation, ground state, health, bed, effects, swing state
 * and equipment from the record into the entity. apply folds non-movement updates into the entity,
 * and save copies the entity's state back so a later instance can resume from it. The
 * Interpolation handler shares the record's lerp object and drives it through RemoteMotion, so
 * interpolation progress is kept in the record rather than in the entity.
 */
package ac.epsilon.world.client;

import ac.epsilon.entity.Entities;
import ac.epsilon.entity.Remote;
import ac.epsilon.inventory.Item;

import com.github.retrooper.packetevents.protocol.player.EquipmentSlot;
import com.mojang.authlib.GameProfile;

import java.lang.invoke.VarHandle;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

final class RemoteActor extends Player {
    /**
     * Handle to a LivingEntity field, set from the record in the constructor and read back in save
     * so its value survives the trip through the record.
     */
    private static final VarHandle KINETIC_TIME = EntityState.field(
        LivingEntity.class,
        "lastKineticHitFeedbackTime",
        long.class
    );

    private final WorldView view;
    /**
     * Stays null until late in the constructor, which is why refreshDimensions and gameMode check
     * it before use.
     */
    private Remote data;
    private final InterpolationHandler interpolation;

    RemoteActor(WorldView view, Remote data) {
        super(view, new GameProfile(data.uuid, data.name));
        this.view = view;
        // The handler keeps the record's lerp object itself, so steps it advances are visible in
        // the record without a save.
        this.interpolation = new Interpolation(this, data.lerp);
        this.setId(data.id);
        // Metadata is restored first; the pose, flags and health written further down override
        // whatever it held for those values.
        EntityState.restoreMetadata(this, data.metadata);
        // Scale is written from dimensionsScale here, not from the stored attribute value, so the
        // pose dimensions computed below use the scale last applied to the size.
        attributes(data, data.dimensionsScale);
        var pose = Pose.valueOf(data.pose);
        EntityState.metadata(this, net.minecraft.world.entity.Entity.DATA_POSE, pose);
        EntityState.dimensions(this, getDimensions(pose));
        var scaleValue = data.attributes.value("minecraft:scale");
        // The scale attribute is then reset to the stored value; dimensions already reflect the
        // older scale, and RemoteMotion.advance copies the attribute into dimensionsScale only
        // once scaleChanged is set. Nothing is written when EntityState returns no instance.
        var scaleAttribute = EntityState.attribute(getAttributes(), "minecraft:scale", scaleValue);
        if (scaleAttribute != null) {
            scaleAttribute.setBaseValue(scaleValue);
        }

        EntityState.rawPosition(this, vector(data.position));
        this.setPos(vector(data.position));
        // Previous-tick position and rotation come from their own fields, so the movement delta
        // between ticks survives the rebuild.
        this.setOldPosAndRot(vector(data.oldPosition), data.oldYaw, data.oldPitch);
        this.setYRot(data.yaw);
        this.setXRot(data.pitch);
        this.setYHeadRot(data.headYaw);
        // The codec base is the last packet position, the same base RemoteMotion decodes relative
        // moves against.
        this.getPositionCodec().setBase(vector(data.packetPosition));
        this.setDeltaMovement(vector(data.velocity));
        // The supporting block is stored as a packed long; null becomes an empty Optional.
        EntityState.ground(this, data.onGround, data.onGroundNoBlocks, Optional.ofNullable(data.supportingBlock).map(BlockPos::of));
        this.noPhysics = data.noPhysics;
        this.firstTick = data.firstTick;
        EntityState.metadata(this, Player.DATA_SHARED_FLAGS_ID, data.flags);
        EntityState.health(this, data.health);
        EntityState.bed(this, Optional.ofNullable(data.bed).map(BlockPos::of));
        this.data = data;
        MobEffects.restore(this, data.effects);

        this.swinging = data.swinging;
        // The arm is stored as an enum name; null means no arm is swinging.
        this.swingingArm = data.swingHand == null ? null : InteractionHand.valueOf(data.swingHand);
        this.swingTime = data.swingTime;
        this.attackAnim = data.attackAnimation;
        KINETIC_TIME.set(this, data.kineticFeedbackTime);

        // Must run after data is assigned, because it reads the record's equipment map.
        restoreEquipment();
    }

    /**
     * Slots absent from the record's map get Item.EMPTY, so a missing entry clears the slot rather
     * than leaving an older item; this matches save, which removes empty slots from the map.
     */
    void restoreEquipment() {
        for (var slot : EquipmentSlot.values()) {
            this.setItemSlot(slot(slot), view.stack(data.equipment.getOrDefault(slot, Item.EMPTY)));
        }
        this.useItem = view.stack(data.usedItem);
        this.useItemRemaining = data.useRemaining;
    }

    /**
     * Keeps an item use going only while the hand holding it still has the same kind of item. The
     * held stack replaces useItem before the update; any other item stops the use.
     * RemoteMotion.advance calls this only when the record says an item is in use.
     */
    void tickUsingItem() {
        if (!this.isUsingItem()) return;

        ItemStack held = this.getItemInHand(this.getUsedItemHand());
        if (ItemStack.isSameItem(held, this.useItem)) {
            this.useItem = held;
            this.updateUsingItem(this.useItem);
        } else {
            this.stopUsingItem();
        }
    }

    /**
     * Called by RemoteMotion.advance while a swing is active or its timers are non-zero.
     */
    void tickSwing() {
        this.updateSwingTime();
    }

    /**
     * Writes every stored attribute as a base value, putting the given scale in place of the
     * stored scale value; with a stored scale of 1.5 and a scale argument of 1.0, the base becomes
     * 1.0.
     */
    private void attributes(Remote player, double scale) {
        player.attributes.values().forEach((name, value) -> {
            var current = name.equals("minecraft:scale") ? scale : value;
            var attribute = EntityState.attribute(this.getAttributes(), name, current);
            if (attribute != null) attribute.setBaseValue(current);
        });
    }

    /**
     * Looks up the profile from the world state on first use and caches it in the record; returns
     * null when there is no record yet or no profile.
     */
    public GameType gameMode() {
        if (data == null) return null;
        if (data.info == null) data.info = view.state.entities.profiles.get(data.uuid);
        return data.info == null ? null : GameType.byId(data.info.mode.getId());
    }

    public boolean hurtClient(DamageSource source) {
        return true;
    }

    @Override
    public InterpolationHandler getInterpolation() {
        return interpolation;
    }

    @Override
    public void refreshDimensions() {
        super.refreshDimensions();
        if (data != null) data.dimensionsScale = getScale();
    }

    void apply(Entities.RemoteUpdate change) {
        switch (change) {
            case Entities.Data values -> {
                // A full metadata set wins: the individual values below are skipped whenever
                // metadata is present.
                if (values.metadata() != null) {
                    EntityState.receiveMetadata(this, values.metadata());
                    break;
                }
                for (var update : values.values()) {
                    switch (update) {
                        case Entities.Flags flags -> {
                            // Keep the authority byte as well as the entity's own flags.
                            data.flags = flags.flags();
                            // All eight bits are written, so bits clear in the update are cleared
                            // on the entity too; flags 0b10 sets bit 1 and clears the other seven.
                            for (var index = 0; index < 8; index++) {
                                setSharedFlag(index, (flags.flags() & (1 << index)) != 0);
                            }
                        }
                        // Pose and bed are assigned as synched values, the same way received
                        // entity data is applied, instead of through setters.
                        case Entities.Pose pose -> getEntityData().assignValues(List.of(
                            new SynchedEntityData.DataValue<>(
                                6,
                                EntityDataSerializers.POSE,
                                Pose.valueOf(pose.pose())
                            )
                        ));
                        case Entities.Health health -> assignHealth(health.health());
                        case Entities.Bed bed -> getEntityData().assignValues(List.of(
                            new SynchedEntityData.DataValue<>(
                                14,
                                EntityDataSerializers.OPTIONAL_BLOCK_POS,
                                Optional.ofNullable(bed.position()).map(BlockPos::of)
                            )
                        ));
                    }
                }
            }
            case Entities.AttributeUpdate values -> {
                // The merged change set decides which flags to raise; all attributes are then
                // re-applied using the record's own scale value.
                var changed = data.attributes.apply(values.attributes());
                attributes(data, data.attributes.value("minecraft:scale"));
                // The flags accumulate with OR until RemoteMotion.advance acts on them and clears
                // them, so two updates within one tick are not lost.
                data.scaleChanged |= changed.contains("minecraft:scale");
                data.maxHealthChanged |= changed.contains("minecraft:max_health");
            }
            // Only slots named in the update change; other slots keep their items.
            case Entities.Equipment values -> values.items().forEach((slot, item) -> this.setItemSlot(slot(slot), view.stack(item)));
            case Entities.Effect effect -> MobEffects.receive(this, effect);
            case Entities.RemoveEffect effect -> MobEffects.remove(this, effect.type());
            case Entities.Event event -> EntityMotion.event(this, event.event());
            case Entities.LeashLink ignored -> {}
            // Action 0 swings the main hand, 3 the off hand, and 2 leaves the bed; any other value
            // does nothing.
            case Entities.Animation animation -> {
                if (animation.action() == 0) this.swing(InteractionHand.MAIN_HAND);
                else if (animation.action() == 3) this.swing(InteractionHand.OFF_HAND);
                else if (animation.action() == 2) this.stopSleepInBed(false, false);
            }
            // Any update type not matched above fails here, including Move, Sync, Teleport,
            // Velocity, Head and Power, which RemoteMotion.receive handles.
            default -> throw new IllegalArgumentException("movement packets belong to RemoteMotion");
        }
    }

    /**
     * Copies entity state back into the record for the next rebuild; the previous metadata is
     * passed in so EntityState can build the snapshot from it.
     */
    void save() {
        data.metadata = EntityState.metadataSnapshot(this, data.metadata);
        data.flags = this.getEntityData().get(Player.DATA_SHARED_FLAGS_ID);
        data.usingItem = this.isUsingItem();
        data.usedItem = view.own(this.useItem);
        data.useRemaining = this.useItemRemaining;
        data.effects = MobEffects.snapshot(this);
        data.swinging = this.swinging;
        data.swingHand = this.swingingArm == null ? null : this.swingingArm.name();
        data.swingTime = this.swingTime;
        data.attackAnimation = this.attackAnim;
        data.kineticFeedbackTime = (long)KINETIC_TIME.get(this);
        data.position = vector(position());
        data.oldPosition = vector(oldPosition());
        data.packetPosition = vector(this.getPositionCodec().getBase());
        data.velocity = vector(getDeltaMovement());
        data.yaw = getYRot();
        data.pitch = getXRot();
        data.oldYaw = yRotO;
        data.oldPitch = xRotO;
        data.headYaw = getYHeadRot();
        data.pose = getPose().name();
        data.health = getHealth();
        // Bed and supporting block are packed with asLong and null when absent, the form the
        // constructor unpacks with BlockPos::of.
        data.bed = this.getSleepingPos().map(BlockPos::asLong).orElse(null);
        data.onGround = onGround();
        data.onGroundNoBlocks = EntityState.noSupport(this);
        data.supportingBlock = this.mainSupportingBlockPos.map(BlockPos::asLong).orElse(null);
        data.noPhysics = this.noPhysics;
        data.firstTick = this.firstTick;
        // Empty stacks are removed from the map rather than stored, and restoreEquipment turns a
        // missing entry back into an empty slot.
        for (var slot : EquipmentSlot.values()) {
            var stack = this.getItemBySlot(slot(slot));
            if (stack.isEmpty()) {
                data.equipment.remove(slot);
                continue;
            }
            data.equipment.put(slot, view.own(stack));
        }
    }

    static Vec3 vector(ac.epsilon.sim.Vec3 value) {
        return new Vec3(value.x(), value.y(), value.z());
    }

    static ac.epsilon.sim.Vec3 vector(Vec3 value) {
        return new ac.epsilon.sim.Vec3(value.x, value.y, value.z);
    }

    private void assignHealth(float health) {
        // Writes the synched value directly, bypassing setHealth's clamp to the maximum health.
        getEntityData().assignValues(List.of(
            new SynchedEntityData.DataValue<>(
                9,
                EntityDataSerializers.FLOAT,
                Float.valueOf(health)
            )
        ));
    }

    /**
     * Maps each packetevents slot to the game's slot; the switch has no default case, so all eight
     * constants must stay listed.
     */
    private static net.minecraft.world.entity.EquipmentSlot slot(EquipmentSlot slot) {
        return switch (slot) {
            case MAIN_HAND -> net.minecraft.world.entity.EquipmentSlot.MAINHAND;
            case OFF_HAND -> net.minecraft.world.entity.EquipmentSlot.OFFHAND;
            case BOOTS -> net.minecraft.world.entity.EquipmentSlot.FEET;
            case LEGGINGS -> net.minecraft.world.entity.EquipmentSlot.LEGS;
            case CHEST_PLATE -> net.minecraft.world.entity.EquipmentSlot.CHEST;
            case HELMET -> net.minecraft.world.entity.EquipmentSlot.HEAD;
            case BODY -> net.minecraft.world.entity.EquipmentSlot.BODY;
            case SADDLE -> net.minecraft.world.entity.EquipmentSlot.SADDLE;
        };
    }

    /**
     * Interpolation is active while the shared state has steps left; position and rotation then
     * report the target instead of the entity's current values.
     */
    private static final class Interpolation extends InterpolationHandler {
        private final RemoteActor actor;
        private final Remote.Lerp state;

        Interpolation(RemoteActor actor, Remote.Lerp state) {
            super(actor);
            this.actor = actor;
            this.state = state;
        }

        public boolean hasActiveInterpolation() {
            return state.steps > 0;
        }

        @Override
        public Vec3 position() {
            return hasActiveInterpolation() ? vector(state.target) : actor.position();
        }

        public float yRot() {
            return hasActiveInterpolation() ? state.yaw : actor.getYRot();
        }

        public float xRot() {
            return hasActiveInterpolation() ? state.pitch : actor.getXRot();
        }

        /**
         * Copies the entity's current position and rotation into the record before RemoteMotion
         * reads it, since game code may have moved the entity since the last save.
         */
        private void importPosition() {
            actor.data.position = vector(actor.position());
            actor.data.yaw = actor.getYRot();
            actor.data.pitch = actor.getXRot();
        }

        public void interpolateTo(Vec3 position, float yaw, float pitch) {
            importPosition();
            RemoteMotion.start(actor.data, position, yaw, pitch);
        }

        @Override
        public void interpolate() {
            importPosition();
            // Collision for a shifted target is tested with the entity's bounding box placed at
            // the candidate, against the live level; the stepped result is then copied onto the
            // entity.
            RemoteMotion.interpolate(
                actor.data,
                candidate -> actor.level().noCollision(actor, actor.makeBoundingBox(candidate))
            );
            actor.setPos(vector(actor.data.position));
            actor.setYRot(actor.data.yaw);
            actor.setXRot(actor.data.pitch);
        }

        @Override
        public void cancel() {
            state.steps = 0;
            state.previous = null;
        }
    }
}
