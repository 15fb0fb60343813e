/* Stands in for Minecraft (not its code): a player entity. */
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.Map;
import java.util.OptionalInt;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.entity.EntityAttachment;
import net.minecraft.world.entity.EntityAttachments;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.vehicle.minecart.MinecartCommandBlock;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.CommandBlockEntity;
import net.minecraft.world.level.block.entity.JigsawBlockEntity;
import net.minecraft.world.level.block.entity.StructureBlockEntity;
import net.minecraft.world.level.block.entity.TestBlockEntity;
import net.minecraft.world.level.block.entity.TestInstanceBlockEntity;
import net.minecraft.world.phys.Vec3;

/** A player: profile, inventory, abilities, hunger and cooldowns; the main hand is the selected slot. */
public abstract class Player extends LivingEntity {
    private static final EntityAttachments.Builder ON_VEHICLE =
            EntityAttachments.builder().attach(EntityAttachment.VEHICLE, new Vec3(0.0, 0.6, 0.0));
    public static final EntityDimensions STANDING_DIMENSIONS =
            EntityDimensions.scalable(0.6F, 1.8F).withEyeHeight(1.62F).withAttachments(ON_VEHICLE);
    protected static final Map<Pose, EntityDimensions> POSES = Map.of(
            Pose.STANDING, STANDING_DIMENSIONS,
            Pose.SLEEPING, EntityDimensions.fixed(0.2F, 0.2F).withEyeHeight(0.2F),
            Pose.FALL_FLYING, EntityDimensions.scalable(0.6F, 0.6F).withEyeHeight(0.4F),
            Pose.SWIMMING, EntityDimensions.scalable(0.6F, 0.6F).withEyeHeight(0.4F),
            Pose.SPIN_ATTACK, EntityDimensions.scalable(0.6F, 0.6F).withEyeHeight(0.4F),
            Pose.CROUCHING, EntityDimensions.scalable(0.6F, 1.5F).withEyeHeight(1.27F).withAttachments(ON_VEHICLE),
            Pose.DYING, EntityDimensions.fixed(0.2F, 0.2F).withEyeHeight(1.62F));
    private static final EntityDataAccessor<Byte> DATA_PLAYER_MAIN_HAND = SynchedEntityData.defineId(Player.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Byte> DATA_PLAYER_MODE_CUSTOMISATION =
            SynchedEntityData.defineId(Player.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Float> DATA_PLAYER_ABSORPTION_ID =
            SynchedEntityData.defineId(Player.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> DATA_SCORE_ID = SynchedEntityData.defineId(Player.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<OptionalInt> DATA_SHOULDER_PARROT_LEFT =
            SynchedEntityData.defineId(Player.class, EntityDataSerializers.OPTIONAL_UNSIGNED_INT);
    private static final EntityDataAccessor<OptionalInt> DATA_SHOULDER_PARROT_RIGHT =
            SynchedEntityData.defineId(Player.class, EntityDataSerializers.OPTIONAL_UNSIGNED_INT);
    private final GameProfile gameProfile;
    private final Inventory inventory;
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    protected boolean wasUnderwater;

    public Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        this.inventory = new Inventory(this);
        setUUID(gameProfile.id());
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_PLAYER_MAIN_HAND, (byte) 1).define(DATA_PLAYER_MODE_CUSTOMISATION, (byte) 0)
                .define(DATA_PLAYER_ABSORPTION_ID, 0.0F).define(DATA_SCORE_ID, 0)
                .define(DATA_SHOULDER_PARROT_LEFT, OptionalInt.empty()).define(DATA_SHOULDER_PARROT_RIGHT, OptionalInt.empty());
    }

    @Override
    protected AttributeSupplier.Builder createAttributes() {
        return super.createAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED).add(Attributes.LUCK).add(Attributes.BLOCK_INTERACTION_RANGE)
                .add(Attributes.ENTITY_INTERACTION_RANGE).add(Attributes.BLOCK_BREAK_SPEED)
                .add(Attributes.SUBMERGED_MINING_SPEED).add(Attributes.SNEAKING_SPEED).add(Attributes.MINING_EFFICIENCY)
                .add(Attributes.SWEEPING_DAMAGE_RATIO);
    }

    /** The player's game mode; null when unknown. */
    public abstract GameType gameMode();

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public String getScoreboardName() {
        return gameProfile.name();
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    public boolean isLocalPlayer() {
        return false;
    }

    @Override
    public boolean isLocalInstanceAuthoritative() {
        return isLocalPlayer();
    }

    @Override
    public boolean isSpectator() {
        return gameMode() == GameType.SPECTATOR;
    }

    public boolean isCreative() {
        return gameMode() == GameType.CREATIVE;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return POSES.getOrDefault(pose, STANDING_DIMENSIONS).scale(getScale());
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getSelectedItem() : super.getItemBySlot(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) inventory.setItem(inventory.getSelectedSlot(), stack);
        else super.setItemSlot(slot, stack);
    }

    /** Flying players move at their flight speed (doubled when sprinting), others at the air speed. */
    @Override
    protected float getFlyingSpeed() {
        if (abilities.flying && !isPassenger()) {
            return isSprinting() ? abilities.getFlyingSpeed() * 2.0F : abilities.getFlyingSpeed();
        }
        return isSprinting() ? 0.025999999F : 0.02F;
    }

    @Override
    public void handleEntityEvent(byte id) {
        // Event 9 calls stopUsingItem here, while Minecraft's player calls completeUsingItem,
        // which finishes the item's use instead of cancelling it.
        if (id == 9) stopUsingItem();
        else super.handleEntityEvent(id);
    }

    public boolean hasInfiniteMaterials() {
        return abilities.instabuild;
    }

    /** Spectators, and adventure players who may not build, cannot break or change blocks. */
    public boolean blockActionRestricted(Level level, BlockPos pos, GameType gameType) {
        // Level and pos are ignored here; Minecraft's player also lets an adventure player who may
        // not build break a block when the held item is allowed to break it in adventure mode.
        return gameType == GameType.SPECTATOR || gameType == GameType.ADVENTURE && !abilities.mayBuild;
    }

    /** Uses an entity: the entity reacts or nothing happens; spectators do nothing. */
    public InteractionResult interactOn(Entity entity, InteractionHand hand, Vec3 location) {
        // Location and held item are ignored here; when the entity passes, Minecraft's player
        // tries the held item on a living entity, and a spectator can open an entity's menu.
        return isSpectator() ? InteractionResult.PASS : entity.interact(this, hand);
    }

    /** Ticks for a full-strength attack with the held item: 20 / attack speed. */
    public float getCurrentItemAttackStrengthDelay() {
        return (float) (1.0 / getAttributeValue(Attributes.ATTACK_SPEED) * 20.0);
    }

    public float getAttackStrengthScale(float partialTick) {
        return Math.clamp((attackStrengthTicker + partialTick) / getCurrentItemAttackStrengthDelay(), 0.0F, 1.0F);
    }

    public void resetAttackStrengthTicker() {
        attackStrengthTicker = 0;
    }

    /**
     * The attacker's side of a hit: an attack with knockback (a charged sprint hit adds one) slows
     * the attacker to 60% horizontally and stops the sprint.
     */
    public void attack(Entity target) {
        // Only the attacker's slowdown is kept, and it applies without any hit landing;
        // Minecraft's attack also damages and knocks back the target, and slows the attacker only
        // after a successful hit.
        if (!target.isAttackable()) return;
        boolean charged = getAttackStrengthScale(0.5F) > 0.9F;
        double knockback = getAttributeValue(Attributes.ATTACK_KNOCKBACK) + (isSprinting() && charged ? 1.0 : 0.0);
        if (knockback > 0.0 && target instanceof LivingEntity) {
            setDeltaMovement(getDeltaMovement().multiply(0.6, 1.0, 0.6));
            setSprinting(false);
        }
    }

    /**
     * Mining speed on a block: the held tool's speed, times block break speed, haste (+20% a level)
     * and mining fatigue (x0.3 a level), times the submerged speed with eyes in water, and a fifth
     * off the ground.
     */
    public float getDestroySpeed(BlockState state) {
        // Minecraft's player also adds the mining efficiency attribute to a tool speed above 1 and
        // counts conduit power like haste; this stub does neither.
        float speed = getMainHandItem().getDestroySpeed(state) * (float) getAttributeValue(Attributes.BLOCK_BREAK_SPEED);
        MobEffectInstance haste = getEffect(MobEffects.HASTE);
        if (haste != null) speed *= 1.0F + (haste.getAmplifier() + 1) * 0.2F;
        MobEffectInstance fatigue = getEffect(MobEffects.MINING_FATIGUE);
        // Fatigue here is 0.3 to the power of its level, capped at four, so amplifier 2 gives
        // 0.027 and 3 or more gives 0.0081, where Minecraft uses 0.0027 and 0.00081.
        if (fatigue != null) speed *= (float) Math.pow(0.3, Math.min(fatigue.getAmplifier() + 1, 4));
        if (isEyeInFluid(FluidTags.WATER)) speed *= (float) getAttributeValue(Attributes.SUBMERGED_MINING_SPEED);
        return onGround() ? speed : speed / 5.0F;
    }

    public boolean hasCorrectToolForDrops(BlockState state) {
        return !state.requiresCorrectToolForDrops() || getMainHandItem().isCorrectToolForDrops(state);
    }

    public void stopSleepInBed(boolean wakeImmediately, boolean updateLevelForSleepingPlayers) {
        // Both flags are ignored here; Minecraft's player also sets its sleep timer to 0 when
        // waking at once and to 100 otherwise.
        stopSleeping();
    }

    public void openItemGui(ItemStack stack, InteractionHand hand) {
    }

    public void openCommandBlock(CommandBlockEntity commandBlock) {
    }

    public void openMinecartCommandBlock(MinecartCommandBlock commandBlock) {
    }

    public void openStructureBlock(StructureBlockEntity structureBlock) {
    }

    public void openJigsawBlock(JigsawBlockEntity jigsawBlock) {
    }

    public void openTestBlock(TestBlockEntity testBlock) {
    }

    public void openTestInstanceBlock(TestInstanceBlockEntity testInstanceBlock) {
    }
}
