/* Stands in for Minecraft (not its code): an entity with health, equipment, effects and attributes. */
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A living entity. On the client it follows the server: it interpolates toward received
 * positions, turns its head toward received yaws, swings, uses items and ticks its effects.
 */
public abstract class LivingEntity extends Entity {
    protected static final EntityDataAccessor<Byte> DATA_LIVING_ENTITY_FLAGS =
            SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Float> DATA_HEALTH_ID = SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<List<ParticleOptions>> DATA_EFFECT_PARTICLES =
            SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.PARTICLES);
    private static final EntityDataAccessor<Boolean> DATA_EFFECT_AMBIENCE_ID =
            SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_ARROW_COUNT_ID = SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_STINGER_COUNT_ID = SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Optional<BlockPos>> SLEEPING_POS_ID =
            SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new ConcurrentHashMap<>();

    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final InterpolationHandler interpolation = new InterpolationHandler(this);
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    public boolean swinging;
    public InteractionHand swingingArm;
    public int swingTime;
    public float oAttackAnim;
    public float attackAnim;
    protected int attackStrengthTicker;
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    public int invulnerableTime;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public float xxa;
    public float yya;
    public float zza;
    private boolean jumping;
    private boolean dead;
    private int noJumpDelay;
    private float speed;
    private float absorptionAmount;
    private double lerpYHeadRot;
    private int lerpHeadSteps;
    private int fallFlyTicks;
    private int autoSpinAttackTicks;
    private float autoSpinAttackDmg;
    private ItemStack autoSpinAttackItemStack;
    private long lastKineticHitFeedbackTime;
    private boolean discardFriction;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        // Defaults come from createAttributes of the first instance built for a type and are
        // cached per type, while Minecraft looks the type up in its fixed table of default
        // attributes.
        attributes = new AttributeMap(SUPPLIERS.computeIfAbsent(type, key -> createAttributes().build()));
        for (EquipmentSlot slot : EquipmentSlot.values()) equipment.put(slot, ItemStack.EMPTY);
        entityData.set(DATA_HEALTH_ID, getMaxHealth());
    }

    /** The attributes entities of this class have; computed once per entity type. */
    protected AttributeSupplier.Builder createAttributes() {
        AttributeSupplier.Builder builder = AttributeSupplier.builder();
        for (Holder<Attribute> attribute : List.of(Attributes.MAX_HEALTH, Attributes.KNOCKBACK_RESISTANCE,
                Attributes.MOVEMENT_SPEED, Attributes.ARMOR, Attributes.ARMOR_TOUGHNESS, Attributes.MAX_ABSORPTION,
                Attributes.STEP_HEIGHT, Attributes.SCALE, Attributes.GRAVITY, Attributes.SAFE_FALL_DISTANCE,
                Attributes.FALL_DAMAGE_MULTIPLIER, Attributes.JUMP_STRENGTH, Attributes.OXYGEN_BONUS, Attributes.BURNING_TIME,
                Attributes.EXPLOSION_KNOCKBACK_RESISTANCE, Attributes.WATER_MOVEMENT_EFFICIENCY,
                Attributes.MOVEMENT_EFFICIENCY, Attributes.ATTACK_KNOCKBACK, Attributes.AIR_DRAG_MODIFIER,
                Attributes.FRICTION_MODIFIER, Attributes.BOUNCINESS)) {
            builder.add(attribute);
        }
        return builder;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_LIVING_ENTITY_FLAGS, (byte) 0).define(DATA_HEALTH_ID, 1.0F).define(DATA_EFFECT_PARTICLES, List.of())
                .define(DATA_EFFECT_AMBIENCE_ID, false).define(DATA_ARROW_COUNT_ID, 0).define(DATA_STINGER_COUNT_ID, 0)
                .define(SLEEPING_POS_ID, Optional.empty());
    }

    public AttributeMap getAttributes() {
        return attributes;
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    public float getHealth() {
        return entityData.get(DATA_HEALTH_ID);
    }

    public void setHealth(float health) {
        entityData.set(DATA_HEALTH_ID, Mth.clamp(health, 0.0F, getMaxHealth()));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    public float getScale() {
        AttributeInstance scale = attributes.getInstance(Attributes.SCALE);
        return scale == null ? 1.0F : (float) scale.getValue();
    }

    public boolean isBaby() {
        return false;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        // The pose is ignored; Minecraft gives a sleeping living entity fixed small dimensions
        // instead of its scaled type size.
        return getType().getDimensions().scale(getScale());
    }

    public boolean isFallFlying() {
        return getSharedFlag(7);
    }

    public Optional<BlockPos> getSleepingPos() {
        return entityData.get(SLEEPING_POS_ID);
    }

    public boolean isSleeping() {
        return getSleepingPos().isPresent();
    }

    public void stopSleeping() {
        // Only clears the bed and the pose; Minecraft also moves the entity to a stand-up position
        // beside the bed.
        entityData.set(SLEEPING_POS_ID, Optional.empty());
        setPose(Pose.STANDING);
    }

    public void setJumping(boolean jumping) {
        this.jumping = jumping;
    }

    public void setDiscardFriction(boolean discardFriction) {
        this.discardFriction = discardFriction;
    }

    public boolean shouldDiscardFriction() {
        return discardFriction;
    }

    protected float getFlyingSpeed() {
        return 0.02F;
    }

    public float getYHeadRot() {
        return yHeadRot;
    }

    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    @Override
    public void lerpHeadTo(float yaw, int steps) {
        lerpYHeadRot = yaw;
        lerpHeadSteps = steps;
    }

    @Override
    public InterpolationHandler getInterpolation() {
        return interpolation;
    }

    @Override
    public boolean isPushable() {
        // Climbing does not count here; in Minecraft an entity on a ladder or other climbable
        // block is not pushable.
        return isAlive() && !isSpectator();
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    // Equipment

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.get(slot);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    // Effects

    public Collection<MobEffectInstance> getActiveEffects() {
        return activeEffects.values();
    }

    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() {
        return activeEffects;
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect);
    }

    public void forceAddEffect(MobEffectInstance instance, Entity source) {
        // Only stores the instance, replacing any with the same effect; Minecraft also runs its
        // added or updated hooks, which apply the effect's attribute modifiers.
        activeEffects.put(instance.getEffect(), instance);
    }

    public MobEffectInstance removeEffectNoUpdate(Holder<MobEffect> effect) {
        return activeEffects.remove(effect);
    }

    // Swinging and item use

    /** Swing ticks: 6, less with haste, more with mining fatigue. */
    public int getCurrentSwingDuration() {
        MobEffectInstance haste = getEffect(MobEffects.HASTE);
        MobEffectInstance fatigue = getEffect(MobEffects.MINING_FATIGUE);
        if (haste != null) return 6 - (1 + haste.getAmplifier());
        return fatigue != null ? 6 + (1 + fatigue.getAmplifier()) * 2 : 6;
    }

    /** Starts a swing unless one is in its first half. */
    public void swing(InteractionHand hand) {
        if (!swinging || swingTime >= getCurrentSwingDuration() / 2 || swingTime < 0) {
            swingTime = -1;
            swinging = true;
            swingingArm = hand;
        }
    }

    protected void updateSwingTime() {
        int duration = getCurrentSwingDuration();
        if (swinging) {
            if (++swingTime >= duration) {
                swingTime = 0;
                swinging = false;
            }
        } else {
            swingTime = 0;
        }
        attackAnim = (float) swingTime / duration;
    }

    private void setLivingEntityFlag(int flag, boolean value) {
        byte flags = entityData.get(DATA_LIVING_ENTITY_FLAGS);
        entityData.set(DATA_LIVING_ENTITY_FLAGS, (byte) (value ? flags | flag : flags & ~flag));
    }

    public boolean isUsingItem() {
        return (entityData.get(DATA_LIVING_ENTITY_FLAGS) & 1) != 0;
    }

    public InteractionHand getUsedItemHand() {
        return (entityData.get(DATA_LIVING_ENTITY_FLAGS) & 2) != 0 ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public int getUseItemRemainingTicks() {
        return useItemRemaining;
    }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        useItem = stack;
        useItemRemaining = stack.getUseDuration(this);
        setLivingEntityFlag(1, true);
        setLivingEntityFlag(2, hand == InteractionHand.OFF_HAND);
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
        setLivingEntityFlag(1, false);
        setLivingEntityFlag(2, false);
    }

    /** Lets go of the used item early (a bow shot, for example). */
    public void releaseUsingItem() {
        if (!useItem.isEmpty()) stopUsingItem();
    }

    /** One tick of use; the server decides when using completes. */
    protected void updateUsingItem(ItemStack stack) {
        if (!stack.isEmpty() && useItemRemaining > 0) useItemRemaining--;
    }

    // Ticking

    @Override
    public void tick() {
        baseTick();
        aiStep();
    }

    /** Head turn, interpolation (or motion decay), swing, effects and hurt timers. */
    public void aiStep() {
        if (lerpHeadSteps > 0) {
            yHeadRot = (float) Mth.rotLerp(1.0 / lerpHeadSteps, yHeadRot, lerpYHeadRot);
            lerpHeadSteps--;
        }
        InterpolationHandler handler = getInterpolation();
        if (handler != null && handler.hasActiveInterpolation()) handler.interpolate();
        else if (!isLocalInstanceAuthoritative()) setDeltaMovement(getDeltaMovement().scale(0.98));
        oAttackAnim = attackAnim;
        updateSwingTime();
        activeEffects.values().forEach(MobEffectInstance::tickClient);
        if (hurtTime > 0) hurtTime--;
        if (invulnerableTime > 0) invulnerableTime--;
        if (isDeadOrDying()) deathTime++;
    }

    @Override
    public void handleEntityEvent(byte id) {
        switch (id) {
            case 2, 33, 36, 37, 44, 57 -> hurtTime = hurtDuration = 10;
            case 55 -> {
                ItemStack offhand = getItemBySlot(EquipmentSlot.OFFHAND);
                setItemSlot(EquipmentSlot.OFFHAND, getItemBySlot(EquipmentSlot.MAINHAND));
                setItemSlot(EquipmentSlot.MAINHAND, offhand);
            }
            default -> super.handleEntityEvent(id);
        }
    }

    @Override
    public void recreateFromPacket(ClientboundAddEntityPacket packet) {
        super.recreateFromPacket(packet);
        yHeadRot = yHeadRotO = yBodyRot = yBodyRotO = packet.getYHeadRot();
    }
}
