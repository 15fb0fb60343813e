/*
 * Lets vanilla player logic run against the simulated state held by the view. restore() copies
 * body, interaction, inventory, effects and attributes from that state onto the inherited entity
 * fields. Vanilla code then changes the entity, and save() writes the results back. Rotation
 * getters throw LookRead while the state lacks an angle, and write marks make save() send back
 * only the angles vanilla actually set. Many queries (fluids, crouching, shift, cooldowns, game
 * mode, permissions) read the state directly, editor and book opens are reported to the inventory,
 * and swings are counted until takeDrops() collects them.
 */
package ac.epsilon.world.client;

import ac.epsilon.inventory.Inventory;
import ac.epsilon.inventory.client.VanillaItems;
import ac.epsilon.player.Interaction;
import ac.epsilon.player.LookRead;
import ac.epsilon.player.OwnLook;
import ac.epsilon.player.State;
import ac.epsilon.sim.Body;

import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.mojang.authlib.GameProfile;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.PortalProcessor;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.minecart.MinecartCommandBlock;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Portal;
import net.minecraft.world.level.block.entity.CommandBlockEntity;
import net.minecraft.world.level.block.entity.JigsawBlockEntity;
import net.minecraft.world.level.block.entity.StructureBlockEntity;
import net.minecraft.world.level.block.entity.TestBlockEntity;
import net.minecraft.world.level.block.entity.TestInstanceBlockEntity;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.Vec3;

final class Actor extends Player {
    private final WorldView view;
    private final VanillaItems.View items;
    /**
     * Whether an item is in use; isUsingItem and tickUsingItem read this flag rather than
     * vanilla's own check.
     */
    private boolean using;
    /**
     * Number of swing calls since the last takeDrops.
     */
    private int drops;
    /**
     * True while the state does not know the angle; the matching getter throws LookRead until a
     * finite value is set.
     */
    private boolean unresolvedYaw;
    private boolean unresolvedPitch;
    private boolean unresolvedHead;
    /**
     * Write marks, cleared by restore and set by the rotation setters, so save returns only angles
     * vanilla assigned during this pass.
     */
    private boolean yawWritten;
    private boolean pitchWritten;
    private boolean headWritten;
    private boolean oldRotationWritten;
    /**
     * Raw bits of the old yaw and pitch right after restore; save compares raw bits, so even a 0.0
     * to -0.0 change counts as a change.
     */
    private int importedOldYaw;
    private int importedOldPitch;
    /**
     * Reset to the main hand by restore whenever no item is in use.
     */
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;

    /**
     * view is still null while the Player constructor runs, so any override it reaches sees a null
     * view; oldAngle and getFlyingSpeed check for this. restore then loads the full state.
     */
    Actor(WorldView view, VanillaItems.View items) {
        super(view, new GameProfile(view.state.interaction.uuid, view.state.interaction.name));
        this.view = view;
        this.items = items;
        restore();
    }

    /**
     * Overwrites the entity from the state, discarding any entity changes not yet passed to save.
     */
    void restore() {
        Body body = view.state.body;
        Interaction interaction = view.state.interaction;
        setId(interaction.entityId);
        EntityState.rawPosition(this, body.x, body.y, body.z); setPos(body.x, body.y, body.z);
        xo = body.renderPosition.x(); yo = body.renderPosition.y(); zo = body.renderPosition.z();
        xOld = body.oldPosition.x(); yOld = body.oldPosition.y(); zOld = body.oldPosition.z();
        stuckSpeedMultiplier = new Vec3(body.stuckX, body.stuckY, body.stuckZ);
        isInPowderSnow = body.isInPowderSnow; wasInPowderSnow = body.wasInPowderSnow;
        // Only the fact of being inside a portal is kept, using a fixed nether portal at the
        // origin; save turns it back into a flag.
        portalProcess = body.insideNetherPortal
                ? new PortalProcessor((Portal) Blocks.NETHER_PORTAL, BlockPos.ZERO) : null;
        EntityState.movements(this, body.movementsThisTick);
        // Known angles go through super setters so the overrides do not set write marks or resolve
        // anything.
        unresolvedYaw = !body.knownAngle(OwnLook.Field.YAW);
        unresolvedPitch = !body.knownAngle(OwnLook.Field.PITCH);
        unresolvedHead = !body.knownAngle(OwnLook.Field.HEAD_YAW);
        if (!unresolvedYaw) super.setYRot(body.angle(OwnLook.Field.YAW));
        if (!unresolvedPitch) super.setXRot(body.angle(OwnLook.Field.PITCH));
        // Previous angles are only taken over when the body knows them.
        if (body.knownAngle(OwnLook.Field.OLD_YAW)) yRotO = body.angle(OwnLook.Field.OLD_YAW);
        if (body.knownAngle(OwnLook.Field.OLD_PITCH)) xRotO = body.angle(OwnLook.Field.OLD_PITCH);
        // The old head yaw stays untouched while the body defers it.
        if (!body.deferredOldHead() && body.knownAngle(OwnLook.Field.OLD_HEAD_YAW)) {
            yHeadRotO = body.angle(OwnLook.Field.OLD_HEAD_YAW);
        }
        if (!unresolvedHead) super.setYHeadRot(body.angle(OwnLook.Field.HEAD_YAW));
        // Clear the write marks and remember the imported old rotation bits so save() can tell whether they changed.
        oldRotationWritten = false; headWritten = false; pitchWritten = false; yawWritten = false;
        // Taken after the old angles are applied, so save sees a difference only when vanilla
        // later changes them.
        importedOldYaw = Float.floatToRawIntBits(yRotO); importedOldPitch = Float.floatToRawIntBits(xRotO);
        setDeltaMovement(body.dx, body.dy, body.dz);
        xxa = body.xxa; zza = body.zza; setJumping(body.jumping);
        EntityState.ground(this, body.onGround, body.onGroundNoBlocks, body.hasSupport
                ? Optional.of(new BlockPos(body.supportX, body.supportY, body.supportZ))
                : Optional.empty());
        horizontalCollision = body.horizontalCollision; minorHorizontalCollision = body.minorHorizontalCollision;
        verticalCollision = body.verticalCollision; verticalCollisionBelow = body.verticalCollisionBelow;
        fallDistance = body.fallDistance;
        // Sets shared flag bits 8 (sprinting), 16 (swimming) and 128 (fall flying) and clears all
        // others; sprinting plus swimming gives 24. save reads swimming back as flag 4, which is
        // bit 16.
        EntityState.metadata(this, DATA_SHARED_FLAGS_ID,
                (byte) ((body.sprinting ? 8 : 0) | (body.swimming ? 16 : 0) | (body.fallFlying ? 128 : 0)));
        setNoGravity(body.noGravity);
        wasTouchingWater = body.inWater; wasUnderwater = body.underWater;
        // Assumes the body's pose names match vanilla Pose names; any other name makes valueOf
        // throw IllegalArgumentException.
        Pose pose = Pose.valueOf(body.pose.name());
        EntityState.metadata(this, DATA_POSE, pose); EntityState.dimensions(this, dimensions(pose));
        getAbilities().flying = body.flying; getAbilities().mayfly = body.mayFly;
        // When the speed is unknown the previous value stays, and getFlyingSpeed refuses to read
        // it while flying.
        if (body.flyingSpeed.isKnown()) getAbilities().setFlyingSpeed(body.flyingSpeed.value());
        getAbilities().instabuild = view.state.inventory.infiniteMaterials();
        getAbilities().mayBuild = interaction.mayBuild; getAbilities().invulnerable = interaction.invulnerable;
        noPhysics = body.noPhysics;
        // Only marks removal; a player already marked removed is never restored here.
        if (view.state.entities.localPlayerRemoved()) setRemoved(Entity.RemovalReason.DISCARDED);
        attackStrengthTicker = interaction.attackTicks;
        getFoodData().setFoodLevel(interaction.food);
        getFoodData().setSaturation(interaction.saturation);
        // Each attribute's modifiers are removed so the base value alone sets it; names
        // EntityState cannot resolve come back null and are skipped.
        body.attributes.values().forEach((name, base) -> {
            AttributeInstance instance = EntityState.attribute(getAttributes(), name, base.doubleValue());
            if (instance != null) { instance.removeModifiers(); instance.setBaseValue(base); }
        });
        // Health is clamped to the max health attribute through health().
        EntityState.health(this, health(view.state));
        getActiveEffectsMap().clear();
        for (Interaction.Effect effect : interaction.effects.values()) {
            // An effect id missing from the registry makes orElseThrow throw
            // NoSuchElementException and stops the restore partway.
            Holder.Reference<MobEffect> type = BuiltInRegistries.MOB_EFFECT.get(Identifier.parse(effect.type())).orElseThrow();
            forceAddEffect(new MobEffectInstance(type, effect.duration(), effect.amplifier(), effect.ambient(),
                    effect.visible(), effect.icon()), null);
        }
        for (int slot = 0; slot < getInventory().getContainerSize(); slot++) {
            getInventory().setItem(slot, view.stack(view.state.inventory.item(slot)));
        }
        getInventory().setSelectedSlot(view.state.inventory.selected());
        using = view.state.inventory.usingItem();
        if (using) {
            // Any packet hand other than MAIN_HAND maps to the off hand.
            usedHand = view.state.inventory.usedHand()
                    == com.github.retrooper.packetevents.protocol.player.InteractionHand.MAIN_HAND
                    ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
            useItem = view.stack(view.state.inventory.usedItem());
            useItemRemaining = view.state.inventory.useRemaining();
        } else {
            useItem = ItemStack.EMPTY; useItemRemaining = 0; usedHand = InteractionHand.MAIN_HAND;
        }
    }

    /**
     * Writes entity changes back into the state. Angles go back only when marked, so unresolved
     * angles are never overwritten with defaults.
     */
    void save() {
        if (yawWritten) view.state.body.sourceYaw(super.getYRot());
        if (pitchWritten) view.state.body.sourcePitch(super.getXRot());
        if (headWritten) view.state.body.sourceHeadYaw(super.getYHeadRot());
        // Old rotation is sent when setOldRot ran or when either old angle's bits differ from what
        // restore imported.
        if (oldRotationWritten || importedOldYaw != Float.floatToRawIntBits(yRotO)
                || importedOldPitch != Float.floatToRawIntBits(xRotO)) {
            view.state.body.sourceOldRotation(yRotO, xRotO);
        }
        // Every slot is written back, whether or not it changed.
        for (int slot = 0; slot < getInventory().getContainerSize(); slot++) {
            view.state.inventory.set(slot, view.own(getInventory().getItem(slot)));
        }
        if (using) view.state.inventory.usingItem(view.own(useItem), hand(usedHand), useItemRemaining);
        else view.state.inventory.stopUsingItem();
        view.state.interaction.food = getFoodData().getFoodLevel();
        view.state.interaction.saturation = getFoodData().getSaturationLevel();
        view.state.interaction.health = getHealth();
        view.state.interaction.attackTicks = attackStrengthTicker;
        // setSprinting is called only when the value actually differs.
        if (view.state.body.sprinting != isSprinting()) view.state.body.setSprinting(isSprinting());
        view.state.body.swimming = getSharedFlag(4); view.state.body.fallFlying = isFallFlying();
        view.state.body.setPos(getX(), getY(), getZ()); view.state.body.horizontalCollision = horizontalCollision;
        view.state.body.minorHorizontalCollision = minorHorizontalCollision;
        view.state.body.verticalCollision = verticalCollision;
        view.state.body.verticalCollisionBelow = verticalCollisionBelow;
        view.state.body.onGround = onGround(); view.state.body.onGroundNoBlocks = EntityState.noSupport(this);
        // When no support block is present only hasSupport is cleared; the stored coordinates keep
        // their earlier values.
        view.state.body.hasSupport = mainSupportingBlockPos.isPresent();
        mainSupportingBlockPos.ifPresent(support -> {
            view.state.body.supportX = support.getX(); view.state.body.supportY = support.getY();
            view.state.body.supportZ = support.getZ();
        });
        view.state.body.oldPosition = new ac.epsilon.sim.Vec3(xOld, yOld, zOld);
        view.state.body.renderPosition = new ac.epsilon.sim.Vec3(xo, yo, zo);
        view.state.body.setDeltaMovement(getDeltaMovement().x, getDeltaMovement().y, getDeltaMovement().z);
        view.state.body.stuckX = stuckSpeedMultiplier.x; view.state.body.stuckY = stuckSpeedMultiplier.y;
        view.state.body.stuckZ = stuckSpeedMultiplier.z; view.state.body.isInPowderSnow = isInPowderSnow;
        // True only when the portal processor saw a portal this tick whose local transition is
        // CONFUSION.
        view.state.body.insideNetherPortal = portalProcess != null
                && portalProcess.isInsidePortalThisTick()
                && portalProcess.getPortalLocalTransition() == Portal.Transition.CONFUSION;
        view.state.body.fallDistance = fallDistance;
        view.state.body.movementsThisTick = EntityState.movements(this);
    }

    void applyBlockEffects() { applyEffectsFromBlocks(); }
    /**
     * Continues item use only while the using flag is set.
     */
    void tickUsingItem() { if (using) updateUsingItem(useItem); }
    /**
     * Poses with no entry in the table fall back to standing dimensions.
     */
    static EntityDimensions dimensions(Pose pose) {
        return POSES.getOrDefault(pose, STANDING_DIMENSIONS);
    }

    /**
     * Clamps health to zero through max health, with max health passed through the attribute's
     * sanitizeValue; a stored health of 25 with max 20 gives 20, and -3 gives 0.
     */
    static float health(State state) {
        double maximum = EntityState.attribute("minecraft:max_health").value()
                .sanitizeValue(state.body.attributes.value("minecraft:max_health"));
        return Mth.clamp(state.interaction.health, 0.0F, (float) maximum);
    }

    /**
     * Comes straight from the state, not from vanilla's fluid tracking.
     */
    public boolean isUnderWater() { return view.state.body.underWater; }

    @Override
    public boolean isEyeInFluid(TagKey<Fluid> type) {
        // Only water is answered from the state; other fluids use the vanilla check.
        return type == FluidTags.WATER
                ? view.state.body.eyeInWater : super.isEyeInFluid(type);
    }

    @Override
    public double getFluidHeight(TagKey<Fluid> type) {
        // Water and lava heights come from the state; any other fluid uses vanilla.
        if (type == FluidTags.WATER) return view.state.body.waterHeight;
        return type == FluidTags.LAVA ? view.state.body.lavaHeight : super.getFluidHeight(type);
    }

    public boolean isInLava() { return view.state.body.lavaHeight > 0.0; }

    @Override
    public boolean canUsePortal(boolean ignorePassenger) {
        // A sleeping body cannot use portals even when vanilla would allow it.
        return super.canUsePortal(ignorePassenger) && !view.state.body.sleeping;
    }

    @Override
    public boolean isUsingItem() { return using; }

    @Override
    public InteractionHand getUsedItemHand() { return usedHand; }

    @Override
    public void startUsingItem(InteractionHand hand) {
        // An empty hand or an item already in use leaves the current use unchanged, so a second
        // call cannot swap hands partway through.
        if (getItemInHand(hand).isEmpty() || using) return;
        super.startUsingItem(hand); using = true; usedHand = hand;
    }

    @Override
    public void stopUsingItem() {
        super.stopUsingItem(); using = false;
    }

    public ItemCooldowns getCooldowns() {
        // Builds a new wrapper on each call that forwards to the inventory; removing a cooldown
        // sets its duration to 0.
        return new ItemCooldowns() {
            @Override public boolean isOnCooldown(ItemStack item) {
                // The vanilla stack is converted through the items view and then the item factory
                // before the lookup.
                return view.state.inventory.onCooldown(view.state.itemFactory.create(items.stack(item)));
            }

            public void addCooldown(Identifier group, int duration) {
                view.state.inventory.cooldown(group.toString(), duration);
            }

            public void removeCooldown(Identifier group) {
                view.state.inventory.cooldown(group.toString(), 0);
            }
        };
    }

    public GameType gameMode() {
        GameMode mode = view.state.entities.localMode(view.state.interaction.uuid);
        // Returns null when the state has no game mode for this player.
        return mode == null ? null : GameType.byId(mode.getId());
    }

    public boolean isLocalPlayer() { return true; }

    @Override
    public float getYRot() {
        // Reading an angle the state does not know throws instead of returning a stale value.
        if (unresolvedYaw) throw new LookRead(OwnLook.Field.YAW);
        return super.getYRot();
    }

    @Override
    public float getXRot() {
        if (unresolvedPitch) throw new LookRead(OwnLook.Field.PITCH);
        return super.getXRot();
    }

    @Override
    public float getYHeadRot() {
        if (unresolvedHead) throw new LookRead(OwnLook.Field.HEAD_YAW);
        return super.getYHeadRot();
    }

    @Override
    public void setYRot(float value) {
        // A non-finite value leaves the marks unchanged, so the angle stays unresolved and is not
        // saved.
        super.setYRot(value);
        if (Float.isFinite(value)) {
            unresolvedYaw = false;
            yawWritten = true;
        }
    }

    @Override
    public void setXRot(float value) {
        super.setXRot(value);
        if (Float.isFinite(value)) {
            unresolvedPitch = false;
            pitchWritten = true;
        }
    }

    @Override
    public void setYHeadRot(float value) {
        // Unlike yaw and pitch, head yaw is marked for any value, finite or not.
        super.setYHeadRot(value);
        unresolvedHead = false;
        headWritten = true;
    }

    @Override
    public void setOldRot() {
        // After this, old angles are readable and save writes them back.
        super.setOldRot();
        oldRotationWritten = true;
    }

    /**
     * Throws when the old angle is unknown and setOldRot has not replaced it; the null check
     * covers calls made during the Player constructor.
     */
    private float oldAngle(OwnLook.Field field, float nativeValue) {
        if (!oldRotationWritten && view != null && !view.state.body.knownAngle(field)) {
            throw new LookRead(field);
        }
        return nativeValue;
    }

    public float getXRot(float partial) {
        // partial 1.0 returns the current pitch without checking the old one; otherwise it blends
        // linearly, so old 10 and current 20 at 0.5 give 15.
        return partial == 1.0F ? getXRot()
                : Mth.lerp(partial, oldAngle(OwnLook.Field.OLD_PITCH, xRotO), getXRot());
    }

    public float getYRot(float partial) {
        // Yaw blends along the shorter arc: old 350 and current 10 at 0.5 give 350 + 0.5 * 20 =
        // 360.
        return partial == 1.0F ? getYRot()
                : Mth.rotLerp(partial, oldAngle(OwnLook.Field.OLD_YAW, yRotO), getYRot());
    }

    @Override
    protected float getFlyingSpeed() {
        if (view != null) {
            if (isPassenger()) {
                // Passengers use a fixed speed of 0.02, or about 0.026 while sprinting, whether or
                // not the flying speed is known.
                return isSprinting() ? 0.025999999F : 0.02F;
            }
            // Flying with an unknown speed throws rather than returning the inherited default.
            if (getAbilities().flying && !view.state.body.flyingSpeed.isKnown()) {
                throw new IllegalStateException("interaction callback read unresolved flight speed");
            }
        }
        return super.getFlyingSpeed();
    }

    public boolean isCrouching() { return view.state.body.crouching; }

    public float getViewYRot(float partial) {
        // Off a vehicle the partial tick is ignored and the current yaw is returned; on one, head
        // yaw blends from the body's stored old head yaw without the oldAngle check.
        if (!isPassenger()) return getYRot();
        return partial == 1.0F ? getYHeadRot()
                : Mth.rotLerp(partial, view.state.body.angle(OwnLook.Field.OLD_HEAD_YAW), getYHeadRot());
    }

    public float getViewXRot(float partial) {
        // The partial tick is ignored; pitch is never blended here.
        return getXRot();
    }

    /**
     * Sneaking, for use checks, is read from the interaction's secondary-use flag.
     */
    public boolean isShiftKeyDown() { return view.state.interaction.secondaryUse; }

    public boolean isSecondaryUseActive() { return isShiftKeyDown(); }

    public void openItemGui(ItemStack itemStack, InteractionHand hand) {
        // Only stacks with writable book content are reported as opening a book editor.
        if (!itemStack.has(DataComponents.WRITABLE_BOOK_CONTENT)) return;
        view.state.inventory.bookEditorOpened(hand(hand));
    }

    /**
     * Converts a vanilla hand to a packet hand; anything other than MAIN_HAND becomes OFF_HAND.
     */
    private static com.github.retrooper.packetevents.protocol.player.InteractionHand hand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND
                ? com.github.retrooper.packetevents.protocol.player.InteractionHand.MAIN_HAND
                : com.github.retrooper.packetevents.protocol.player.InteractionHand.OFF_HAND;
    }

    /**
     * Block editors are reported by editor kind and block position.
     */
    public void openCommandBlock(CommandBlockEntity commandBlock) {
        edit(Inventory.Editor.COMMAND_BLOCK, commandBlock.getBlockPos());
    }

    public void openStructureBlock(StructureBlockEntity structureBlock) {
        edit(Inventory.Editor.STRUCTURE_BLOCK, structureBlock.getBlockPos());
    }

    public void openJigsawBlock(JigsawBlockEntity jigsawBlock) {
        edit(Inventory.Editor.JIGSAW, jigsawBlock.getBlockPos());
    }

    public void openTestBlock(TestBlockEntity testBlock) {
        edit(Inventory.Editor.TEST_BLOCK, testBlock.getBlockPos());
    }

    public void openTestInstanceBlock(TestInstanceBlockEntity testInstanceBlock) {
        edit(Inventory.Editor.TEST_INSTANCE_BLOCK, testInstanceBlock.getBlockPos());
    }

    public void openMinecartCommandBlock(MinecartCommandBlock commandBlock) {
        // Minecart command blocks are reported by entity id instead of a position.
        view.state.inventory.editorOpened(new Inventory.MinecartTarget(commandBlock.getId()));
    }

    private void edit(Inventory.Editor editor, BlockPos pos) {
        view.state.inventory.editorOpened(new Inventory.BlockTarget(
                editor, pos.getX(), pos.getY(), pos.getZ()));
    }

    @Override
    public void swing(InteractionHand hand) {
        super.swing(hand);
        // Each swing adds one drop, collected later by takeDrops.
        drops++;
    }

    /**
     * Returns the count and resets it, so each swing is handed out once.
     */
    int takeDrops() {
        int taken = drops;
        drops = 0;
        return taken;
    }

    public PermissionSet permissions() {
        int level = view.state.interaction.permissionLevel;
        // Level 0 means no permissions; any other level is mapped through PermissionLevel.byId.
        return level == 0 ? PermissionSet.NO_PERMISSIONS
                : LevelBasedPermissionSet.forLevel(PermissionLevel.byId(level));
    }
}
