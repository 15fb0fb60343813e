/*
 * Simulates one tick of a player's movement from the input the client reported, reproducing the
 * client's own velocity and collision rules. begin runs first to settle crouching and push the
 * body out of blocks, then run toggles flight and gliding, turns input into movement, jumps, and
 * picks the fluid, gliding or air path. Each path adds input acceleration through moveRelative,
 * resolves collisions through move and entityMove, then damps velocity. All state lives in the
 * mutable Body, world queries go through Collide and Blocks, and nativeTick is called back
 * wherever the world must react. run returns what the client would have sent as a result.
 */
package ac.epsilon.sim;

import ac.epsilon.player.Attributes;
import ac.epsilon.player.Input;
import ac.epsilon.player.Interaction;
import ac.epsilon.player.OwnLook;
import ac.epsilon.session.Client;
import ac.epsilon.world.Blocks;
import ac.epsilon.world.WorldRules;

import com.github.retrooper.packetevents.protocol.entity.pose.EntityPose;

import java.util.List;
import java.util.function.BooleanSupplier;

/** Advances a prediction through one tick reconstructed from the player's own input. */
public final class Tick {
    /**
     * Effect keys are only checked for presence in the effects map, except that jump boost and
     * levitation also read their amplifier.
     */
    private static final String SLOW_FALLING = "minecraft:slow_falling";
    private static final String DOLPHINS_GRACE = "minecraft:dolphins_grace";
    private static final String JUMP_BOOST = "minecraft:jump_boost";
    private static final String LEVITATION = "minecraft:levitation";

    private final Collide collide;
    private final Blocks blocks;
    private final Client client;
    private final AutoJump autoJump;

    public Tick(Collide collide, Client client, AutoJump autoJump) {
        this.collide = collide;
        // Blocks comes from the Collide instance, so block lookups and collision queries share the
        // same block table.
        this.blocks = collide.blocks();
        this.client = client;
        this.autoJump = autoJump;
    }

    /// Updates crouching and pushes the body out of blocks before the movement tick.
    public void begin(Body body, Input inputBefore, Input input, WorldRules.Tick nativeTick) {
        // Shifts the trigger history right by one while keeping the lowest bit, so once set that
        // bit stays: 0b101 becomes 0b011 and 0b110 becomes 0b011.
        body.sprintTriggerTimes = body.sprintTriggerTimes >>> 1 | (body.sprintTriggerTimes & 1);
        // Crouching is evaluated with descending set from the previous input, then switched to the
        // current input for the rest of the tick.
        collide.descending(inputBefore.shift());
        // Crouching needs the crouch box to fit, plus either shift held on the previous input or
        // no room to stand, which forces a crouch under a low ceiling.
        body.crouching = !body.flying && !body.swimming() && !body.passenger
                && fits(body, EntityPose.CROUCHING)
                && (inputBefore.shift() || !fits(body, EntityPose.STANDING));
        collide.descending(input.shift());
        // Bodies without physics are never pushed out of blocks.
        if (!body.noPhysics) {
            nativeTick.pushOutOfBlocks();
        }
    }

    /// Changes the client sends as a result of one tick.
    public record Sent(
            List<Boolean> abilities,
            boolean startedGliding,
            List<Integer> ridingJumps) {
    }

    /// Simulates one movement tick and returns the resulting client-sent changes.
    public Sent run(Body body, Input inputBefore, Input input, Attributes attributes,
            float useSpeedMultiplier, float health, java.util.Map<String, Interaction.Effect> effects,
            boolean leatherBoots, BooleanSupplier glider, WorldRules.Tick nativeTick) {
        // Starts empty, gets one entry when flight is forced or toggled, and may get a trailing
        // false when landing ends flight, so it holds at most two entries.
        List<Boolean> abilityChanges = List.of();
        boolean shift = input.shift();
        // Consumes the input pair to advance the double-tap state and reports whether flight
        // toggled this tick.
        boolean toggledFlight = body.advanceFlightToggle(inputBefore, input);
        // A spectator allowed to fly is forced into flight and reported as one enabled change.
        if (body.mayFly && body.spectatorMode && !body.flying) {
            body.flying = true;
            abilityChanges = List.of(true);
        } else if (toggledFlight) {
            body.flying = !body.flying;
            // Toggling into flight while on the ground also performs a ground jump.
            if (body.flying && body.onGround) {
                jumpFromGround(body, attributes, effects);
            }
            abilityChanges = List.of(body.flying);
        }
        boolean justToggledCreativeFlight = !abilityChanges.isEmpty();
        // Gliding starts only on the tick jump goes from released to pressed, and never on the
        // tick creative flight changed.
        boolean startedGliding = input.jump()
                && !justToggledCreativeFlight
                && !inputBefore.jump()
                && !nativeTick.onClimbable()
                && canStartGliding(body, effects, glider);
        if (startedGliding) {
            body.fallFlying = true;
        }

        // Holding shift in water without flying sinks the body a little each tick.
        if (body.inWater && shift && !body.flying) {
            body.addDeltaMovement(0, -0.03999999910593033, 0);
        }
        // Jump and shift cancel each other; with flying speed 0.05, jump alone adds 0.15 upward
        // this tick.
        if (body.flying && body.controlledCamera) {
            int verticalInput = (input.jump() ? 1 : 0) - (input.shift() ? 1 : 0);
            if (verticalInput != 0) {
                body.addDeltaMovement(0, verticalInput * body.flyingSpeed.value() * 3, 0);
            }
        }

        // Riding jump charge is updated before velocities are damped or moved.
        List<Integer> ridingJumps = chargeRidingJump(body, inputBefore, input, nativeTick);

        body.tickFlightWindow();
        if (body.flying && !body.passenger) {
            body.fallDistance = 0.0;
        }
        if (body.noJumpDelay > 0) {
            body.noJumpDelay--;
        }
        // Horizontal speed below about 0.003 per tick (squared length under 9.0E-6) is zeroed,
        // matching the vertical cutoff below.
        if (body.dx * body.dx + body.dz * body.dz < 9.0E-6) {
            body.dx = 0.0;
            body.dz = 0.0;
        }
        if (Math.abs(body.dy) < 0.003) {
            body.dy = 0.0;
        }

        // Stored on the body because a later tick without a controlled camera reuses these values
        // instead of fresh input.
        MovementInput movement = movementInput(body, input, attributes, useSpeedMultiplier, health);
        body.xxa = movement.x();
        body.zza = movement.z();
        body.jumping = movement.jump();
        float xxa = body.xxa;
        float zza = body.zza;
        boolean jumping = body.jumping;
        // Any tick without a jump clears noJumpDelay, so the ten-tick delay only limits repeated
        // jumps while jump stays held.
        if (jumping && !body.flying) {
            jump(body, attributes, effects);
        } else {
            body.noJumpDelay = 0;
        }
        // While gliding and not falling faster than 0.5, accumulated fall distance is capped at
        // one block.
        if (body.fallFlying && body.dy > -0.5 && body.fallDistance > 1.0) {
            body.fallDistance = 1.0;
        }
        // Slow falling or levitation keeps fall distance at zero each tick.
        if (effects.containsKey(SLOW_FALLING) || effects.containsKey(LEVITATION)) {
            body.fallDistance = 0.0;
        }
        // Swimming pulls dy toward the look direction's vertical part; looking down past -0.2 uses
        // the stronger 0.085 factor, so lookY -0.5 with dy 0 adds -0.0425. Looking up only pulls
        // when jumping or when fluid sits just under head height.
        if (body.swimming() && !body.passenger) {
            double lookAngleY = body.lookAngle().y();
            double multiplier = lookAngleY < -0.2 ? 0.085 : 0.06;
            if (lookAngleY <= 0.0 || jumping
                    || collide.hasFluid(body.blockX(), Mth.floor(body.y + 1 - 0.1), body.blockZ())) {
                body.addDeltaMovement(0.0, (lookAngleY - body.dy) * multiplier, 0.0);
            }
        }

        // Kept so flight can replace the travel result with a damped copy of the pre-travel
        // vertical speed.
        double originalMovementY = body.dy;
        // Fluid travel wins over gliding unless flying; gliding wins over plain air travel.
        if ((body.inWater || body.lavaHeight > 0.0) && !body.flying) {
            travelInFluid(body, attributes, effects, input, xxa, zza, nativeTick);
        } else if (body.fallFlying) {
            travelFallFlying(body, attributes, effects, input, xxa, zza, jumping, leatherBoots, nativeTick);
        } else {
            travelInAir(body, attributes, effects, input, xxa, zza, jumping, leatherBoots, nativeTick);
        }
        // While flying, only the horizontal result of travel is kept; vertical becomes 0.6 of the
        // speed before travel.
        if (body.flying && !body.passenger) {
            body.setDeltaMovement(body.dx, originalMovementY * 0.6, body.dz);
        }

        // Block effects are applied only when some block touched along the movement has
        // interaction effects.
        if (!body.noPhysics && interactsAlongMovement(body)) {
            nativeTick.applyEffectsFromBlocks();
        }
        // Cleared after the check; entityMove appends a segment for each collision move during the
        // next tick.
        body.movementsThisTick = List.of();

        // Touching ground ends flight except in spectator mode; the false is appended so a tick
        // can report both turning flight on and off.
        if (body.onGround && body.flying && !body.spectatorMode) {
            body.flying = false;
            abilityChanges = abilityChanges.isEmpty() ? List.of(false) : List.of(abilityChanges.getFirst(), false);
        }
        body.sourcePlayerHeadUpdate();
        // Horizontal position is clamped, and playerMoved is called only when clamping actually
        // moved the body.
        double nx = Mth.clamp(body.x, -2.9999999E7, 2.9999999E7);
        double nz = Mth.clamp(body.z, -2.9999999E7, 2.9999999E7);
        if (nx != body.x || nz != body.z) {
            body.setPos(nx, body.y, nz);
            nativeTick.playerMoved();
        }
        // Pose follows this tick's shift, not the previous one.
        updatePlayerPose(body, shift);
        return new Sent(abilityChanges, startedGliding, ridingJumps);
    }

    /**
     * Returns the charge as a single value on the tick jump is released while riding a jumpable
     * vehicle, otherwise an empty list.
     */
    private static List<Integer> chargeRidingJump(
            Body body,
            Input inputBefore,
            Input input,
            WorldRules.Tick nativeTick) {
        // No vehicle, or a vehicle on cooldown, discards any charge.
        if (body.jumpableVehicle == null || body.jumpableVehicle.cooldown() != 0) {
            body.jumpRidingScale = 0;
            return List.of();
        }
        // Negative tick counts are the post-release wait; reaching zero clears the scale.
        if (body.jumpRidingTicks < 0) {
            body.jumpRidingTicks++;
            if (body.jumpRidingTicks == 0) {
                body.jumpRidingScale = 0;
            }
        }
        boolean wasJumping = inputBefore.jump();
        if (wasJumping && !input.jump()) {
            // Release starts a ten-tick wait; five held ticks give scale 0.5 and a charge of
            // floor(50) = 50.
            body.jumpRidingTicks = -10;
            int charge = Mth.floor(body.jumpRidingScale * 100);
            nativeTick.ridingJump(charge);
            return List.of(charge);
        }
        if (!wasJumping && input.jump()) {
            body.jumpRidingTicks = 0;
            body.jumpRidingScale = 0;
        } else if (wasJumping) {
            body.jumpRidingTicks++;
            // Scale rises 0.1 per held tick to 0.9 at tick 9, peaks at 1.0 at tick 10 (0.8 + 2/1 ×
            // 0.1), then decays toward 0.8: 0.9 at tick 11, about 0.867 at tick 12.
            body.jumpRidingScale = body.jumpRidingTicks < 10
                    ? body.jumpRidingTicks * 0.1f
                    : 0.8f + 2.0f / (body.jumpRidingTicks - 9) * 0.1f;
        }
        return List.of();
    }

    private static boolean canStartGliding(
            Body body,
            java.util.Map<String, Interaction.Effect> effects,
            BooleanSupplier glider) {
        // The glider supplier is asked only after the cheaper body and effect checks pass.
        return !body.fallFlying && !body.flying && !body.onGround && !body.passenger
                && !effects.containsKey(LEVITATION)
                && glider.getAsBoolean()
                && !body.inWater;
    }

    /// Movement input for one tick: sideways, forward and jump.
    public record MovementInput(float x, float z, boolean jump) {
        /// Whether the input is large enough to produce acceleration.
        public boolean accelerates() {
            // Squared input length below 1.0E-7 counts as no acceleration.
            return !(x * (double) x + 0.0 * 0.0 + z * (double) z < 1.0E-7);
        }
    }

    /// Scales raw input by the base, item-use and sneaking factors and applies the
    /// square-input correction; dead or sleeping players get no input.
    public static MovementInput movementInput(
            Body body,
            Input input,
            Attributes attributes,
            float useSpeedMultiplier,
            float health) {
        float mx = input.moveX();
        float my = input.moveY();
        // Zero input skips all scaling and correction, leaving both components zero.
        if (mx * mx + my * my != 0.0f) {
            mx *= 0.98f;
            my *= 0.98f;
            if (!body.passenger) {
                // Item-use slowdown does not apply while riding.
                mx *= useSpeedMultiplier;
                my *= useSpeedMultiplier;
            }
            if (body.crouching || body.visuallyCrawling()) {
                float sneaking = (float) attributes.value("minecraft:sneaking_speed");
                mx *= sneaking;
                my *= sneaking;
            }
            // Rescales the input so diagonals reach the unit square's edge: direction is
            // normalised, length grows by sqrt(1 + tan²) and is capped at 1. Diagonal full input
            // at 0.98 becomes length 1, while diagonal sneaking at 0.3 (each 0.208) becomes about
            // 0.294 per axis, the same as straight sneaking.
            float length = (float) Math.sqrt(mx * mx + my * my);
            if (length > 0.0f) {
                float dirX = mx * (1.0f / length);
                float dirY = my * (1.0f / length);
                float ax = Math.abs(dirX);
                float ay = Math.abs(dirY);
                // Ratio of smaller to larger component, so it stays within 0 to 1; length above
                // zero keeps the larger one non-zero.
                float tan = ay > ax ? ax / ay : ay / ax;
                float distanceToUnitSquare = (float) Math.sqrt(1.0f + tan * tan);
                float modifiedLength = Math.min(length * distanceToUnitSquare, 1.0f);
                mx = dirX * modifiedLength;
                my = dirY * modifiedLength;
            }
        }

        boolean jump = input.jump();
        // Without a controlled camera, fresh input is ignored and the previous tick's stored input
        // is reused scaled by 0.98, along with its jump flag.
        if (!body.controlledCamera) {
            mx = body.xxa * 0.98f;
            my = body.zza * 0.98f;
            jump = body.jumping;
        }
        // Death or sleep overrides everything and yields no movement and no jump.
        if (health <= 0.0f || body.sleeping) {
            return new MovementInput(0f, 0f, false);
        }
        return new MovementInput(mx, my, jump);
    }

    /**
     * In deep enough water or any lava, jump swims upward by 0.04; otherwise it jumps from the
     * ground or shallow water and starts a ten-tick delay.
     */
    private void jump(Body body, Attributes attributes, java.util.Map<String, Interaction.Effect> effects) {
        boolean inLava = body.lavaHeight > 0.0;
        double fluidHeight = inLava ? body.lavaHeight : body.waterHeight;
        boolean inWaterAndHasFluidHeight = body.inWater && fluidHeight > 0.0;
        double fluidJumpThreshold = body.fluidJumpThreshold();
        // Shallow means standing on ground with fluid no higher than the jump threshold; lava
        // height is used when present, otherwise water height.
        boolean shallow = body.onGround && !(fluidHeight > fluidJumpThreshold);
        if ((inWaterAndHasFluidHeight || inLava) && !shallow) {
            body.addDeltaMovement(0, 0.03999999910593033, 0);
        } else if ((body.onGround || (inWaterAndHasFluidHeight && fluidHeight <= fluidJumpThreshold))
                && body.noJumpDelay == 0) {
            jumpFromGround(body, attributes, effects);
            body.noJumpDelay = 10;
        }
    }

    /**
     * Keeps the current pose when even the swimming box does not fit; otherwise the priority is
     * swimming, gliding, crouching when shift is held outside flight, then standing.
     */
    private void updatePlayerPose(Body body, boolean shift) {
        if (!fits(body, EntityPose.SWIMMING)) {
            return;
        }
        EntityPose desiredPose;
        if (body.swimming()) {
            desiredPose = EntityPose.SWIMMING;
        } else if (body.fallFlying) {
            desiredPose = EntityPose.FALL_FLYING;
        } else {
            desiredPose = shift && !body.flying ? EntityPose.CROUCHING : EntityPose.STANDING;
        }
        // When the desired pose is blocked, falls back to crouching if that fits, else swimming,
        // which the first check already showed to fit.
        if (!body.noPhysics && !body.passenger && !fits(body, desiredPose)) {
            body.pose = fits(body, EntityPose.CROUCHING) ? EntityPose.CROUCHING : EntityPose.SWIMMING;
        } else {
            body.pose = desiredPose;
        }
    }

    /// Whether any block touched along this tick's movements has interaction effects.
    private boolean interactsAlongMovement(Body body) {
        // A supporting block 0.2 below the feet that interacts settles the answer before any
        // sweep.
        if (body.onGround && blocks.is(effectState(body), Blocks.INTERACTS)) {
            return true;
        }
        Vec3 position = new Vec3(body.x, body.y, body.z);
        // With no recorded segments, one sweep covers the whole move from the previous position.
        if (body.movementsThisTick.isEmpty()) {
            return interactsBetween(body, body.oldPosition, position);
        }
        for (Body.Movement movement : body.movementsThisTick) {
            if (interactsBetween(body, movement.from(), movement.to())) {
                return true;
            }
        }
        // Also covers any displacement after the last recorded segment when it exceeds about
        // 1.0E-5 in length.
        Vec3 last = body.movementsThisTick.getLast().to();
        return last.subtract(position).lengthSquared() > 9.999999439624929E-11
                && interactsBetween(body, last, position);
    }

    /**
     * Sweeps the union of the pose boxes at both ends; when the union spans more than 64 block
     * cells the answer is true without scanning. A 2 × 3 × 2 span scans 12 cells.
     */
    private boolean interactsBetween(Body body, Vec3 from, Vec3 to) {
        AABB swept = Body.box(from.x(), from.y(), from.z(), body.pose)
                .minmax(Body.box(to.x(), to.y(), to.z(), body.pose));
        double cells = (Mth.floor(swept.maxX()) - (double) Mth.floor(swept.minX()) + 1)
                * (Mth.floor(swept.maxY()) - (double) Mth.floor(swept.minY()) + 1)
                * (Mth.floor(swept.maxZ()) - (double) Mth.floor(swept.minZ()) + 1);
        if (cells > 64) {
            return true;
        }
        for (int x = Mth.floor(swept.minX()); x <= Mth.floor(swept.maxX()); x++) {
            for (int y = Mth.floor(swept.minY()); y <= Mth.floor(swept.maxY()); y++) {
                for (int z = Mth.floor(swept.minZ()); z <= Mth.floor(swept.maxZ()); z++) {
                    if (blocks.is(collide.state(x, y, z), Blocks.INTERACTS)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static double gravity(Body body, Attributes attributes) {
        // No-gravity bodies report zero, which makes every gravity-dependent branch below skip its
        // adjustment.
        return body.noGravity ? 0.0 : attributes.value("minecraft:gravity");
    }

    private static double effectiveGravity(
            Body body,
            Attributes attributes,
            java.util.Map<String, Interaction.Effect> effects) {
        double gravity = gravity(body, attributes);
        boolean isFalling = body.dy <= 0.0;
        // Slow falling caps gravity at 0.01 only while dy is zero or negative, so a gravity of
        // 0.08 drops to 0.01 while falling.
        return isFalling && effects.containsKey(SLOW_FALLING) ? Math.min(gravity, 0.01) : gravity;
    }

    private void travelInFluid(
            Body body,
            Attributes attributes,
            java.util.Map<String, Interaction.Effect> effects,
            Input input,
            float xxa,
            float zza,
            WorldRules.Tick nativeTick) {
        // Falling state and height are captured before any movement, because the later adjustments
        // depend on pre-move values.
        boolean isFalling = body.dy <= 0.0;
        double oldY = body.y;
        double baseGravity = effectiveGravity(body, attributes, effects);
        // Water takes precedence over lava when both are present.
        if (body.inWater) {
            travelInWater(body, attributes, effects, input, xxa, zza, nativeTick, baseGravity, isFalling, oldY);
        } else {
            travelInLava(body, attributes, effects, input, xxa, zza, nativeTick, baseGravity, isFalling, oldY);
        }
    }

    private void travelInWater(
            Body body,
            Attributes attributes,
            java.util.Map<String, Interaction.Effect> effects,
            Input input,
            float xxa,
            float zza,
            WorldRules.Tick nativeTick,
            double baseGravity,
            boolean isFalling,
            double oldY) {
        // Water efficiency is halved off the ground and blends drag toward 0.54600006 and speed
        // toward the movement speed attribute; efficiency 1 on ground gives drag 0.546 and full
        // movement speed. Dolphin's grace then overrides drag with 0.96.
        float slowDown = body.sprinting ? 0.9f : 0.8f;
        float speed = 0.02f;
        float waterWalker = (float) attributes.value("minecraft:water_movement_efficiency");
        if (!body.onGround) {
            waterWalker *= 0.5f;
        }
        if (waterWalker > 0.0f) {
            slowDown += (0.54600006f - slowDown) * waterWalker;
            speed += ((float) attributes.value("minecraft:movement_speed") - speed) * waterWalker;
        }
        if (effects.containsKey(DOLPHINS_GRACE)) {
            slowDown = 0.96f;
        }

        moveRelative(body, speed, xxa, 0.0f, zza);
        move(body, attributes, effects, input, xxa, zza, nativeTick);

        double movementY = body.dy;
        // Pressing into a climbable surface in water sets dy to 0.2 before the 0.8 damping, giving
        // 0.16.
        if (body.horizontalCollision && nativeTick.onClimbable()) {
            movementY = 0.2;
        }
        double movementX = body.dx * slowDown;
        double movementZ = body.dz * slowDown;
        movementY *= 0.800000011920929;
        body.setDeltaMovement(
                movementX,
                fluidFallingAdjustedMovementY(body, baseGravity, isFalling, movementY),
                movementZ);
        jumpOutOfFluid(body, oldY);
    }

    private void travelInLava(
            Body body,
            Attributes attributes,
            java.util.Map<String, Interaction.Effect> effects,
            Input input,
            float xxa,
            float zza,
            WorldRules.Tick nativeTick,
            double baseGravity,
            boolean isFalling,
            double oldY) {
        moveRelative(body, 0.02f, xxa, 0.0f, zza);
        move(body, attributes, effects, input, xxa, zza, nativeTick);
        // At or below the jump threshold, lava halves horizontal speed and damps vertical by 0.8
        // with the falling adjustment; deeper lava halves all three axes.
        if (body.lavaHeight <= body.fluidJumpThreshold()) {
            body.setDeltaMovement(body.dx * 0.5, body.dy * 0.800000011920929, body.dz * 0.5);
            body.setDeltaMovement(
                    body.dx,
                    fluidFallingAdjustedMovementY(body, baseGravity, isFalling, body.dy),
                    body.dz);
        } else {
            body.setDeltaMovement(body.dx * 0.5, body.dy * 0.5, body.dz * 0.5);
        }
        if (baseGravity != 0.0) {
            // Lava adds a quarter of gravity downward on top of the damping.
            body.addDeltaMovement(0.0, -baseGravity / 4.0, 0.0);
        }
        jumpOutOfFluid(body, oldY);
    }

    /**
     * Subtracts a sixteenth of gravity from vertical speed unless gravity is zero or the body
     * sprints; a falling speed close to that sixteenth returns -0.003 instead. With gravity 0.08
     * the sixteenth is 0.005, and the two distance tests cannot both hold.
     */
    static double fluidFallingAdjustedMovementY(
            Body body,
            double baseGravity,
            boolean isFalling,
            double movementY) {
        if (baseGravity == 0.0 || body.sprinting) {
            return movementY;
        }
        if (isFalling
                && Math.abs(movementY - 0.005) >= 0.003
                && Math.abs(movementY - baseGravity / 16.0) < 0.003) {
            return -0.003;
        }
        return movementY - baseGravity / 16.0;
    }

    /**
     * After a horizontal collision, tests the box moved by current velocity and lifted to 0.6
     * above the pre-move height; if that spot is free of blocks and liquid, dy becomes 0.3 to
     * climb out.
     */
    private void jumpOutOfFluid(Body body, double oldY) {
        if (!body.horizontalCollision) {
            return;
        }
        AABB lifted = body.box().move(body.dx, body.dy + 0.6000000238418579 - body.y + oldY, body.dz);
        if (collide.noCollision(lifted) && !collide.containsAnyLiquid(lifted)) {
            body.setDeltaMovement(body.dx, 0.30000001192092896, body.dz);
        }
    }

    private void travelInAir(
            Body body,
            Attributes attributes,
            java.util.Map<String, Interaction.Effect> effects,
            Input input,
            float xxa,
            float zza,
            boolean jumping,
            boolean leatherBoots,
            WorldRules.Tick nativeTick) {
        // Friction only applies on the ground; airborne travel uses 1.0, so only air drag damps
        // horizontal speed.
        int[] posBelow = onPos(body, 0.500001f);
        float blockFriction = 1.0f;
        if (body.onGround) {
            blockFriction = blocks.friction(collide.state(posBelow[0], posBelow[1], posBelow[2]));
            if (client.hasFrictionModifiers()) {
                blockFriction = computeModifiedFriction(blockFriction, (float) attributes.value("minecraft:friction_modifier"));
            }
        }

        float speed = (float) attributes.value("minecraft:movement_speed");
        float frictionInfluencedSpeed;
        if (body.onGround) {
            frictionInfluencedSpeed = speed;
            // Ground acceleration scales by 0.21600002 / f³, about 1 at friction 0.6 and about
            // 0.23 at 0.98. With the cap, friction at or below 0.6 keeps the base speed instead of
            // boosting it.
            if (!client.capsGroundAcceleration() || blockFriction > 0.6) {
                frictionInfluencedSpeed *= 0.21600002f / (blockFriction * blockFriction * blockFriction);
            }
        } else if (body.flying && !body.passenger
                && (xxa * (double) xxa + 0.0 * 0.0 + zza * (double) zza < 1.0E-7)) {
            frictionInfluencedSpeed = 0.0f;
        } else if (body.flying && !body.passenger) {
            frictionInfluencedSpeed = body.sprinting ? body.flyingSpeed.value() * 2.0f : body.flyingSpeed.value();
        } else {
            frictionInfluencedSpeed = body.sprinting ? 0.025999999f : 0.02f;
        }

        moveRelative(body, frictionInfluencedSpeed, xxa, 0.0f, zza);
        // Climbable clamping happens after input acceleration and before the collision move.
        if (nativeTick.onClimbable()) {
            handleOnClimbable(body, input.shift());
        }
        move(body, attributes, effects, input, xxa, zza, nativeTick);
        double movementX = body.dx;
        double movementY = body.dy;
        double movementZ = body.dz;

        // Pushing into a wall or jumping on a climbable, or in powder snow with leather boots,
        // sets dy to 0.2.
        if ((body.horizontalCollision || jumping)
                && (nativeTick.onClimbable() || body.wasInPowderSnow && leatherBoots)) {
            movementY = 0.2;
        }

        var levitation = effects.get(LEVITATION);
        if (levitation != null) {
            // Levitation eases dy 20% toward 0.05 × (amplifier + 1); amplifier 0 from rest adds
            // 0.01.
            movementY += (0.05 * (levitation.amplifier() + 1) - movementY) * 0.2;
        } else if (collide.loaded(posBelow[0], posBelow[2])) {
            movementY -= effectiveGravity(body, attributes, effects);
        } else {
            // In an unloaded area gravity is replaced by a steady -0.1 above the world's minimum
            // height, or 0 at or below it.
            movementY = body.y > collide.minY() ? -0.1 : 0.0;
        }

        float airDrag = 0.91f;
        float verticalFriction = 0.98f;
        if (client.hasFrictionModifiers()) {
            float airDragModifier = (float) attributes.value("minecraft:air_drag_modifier");
            airDrag = computeModifiedFriction(airDrag, airDragModifier);
            verticalFriction = computeModifiedFriction(verticalFriction, airDragModifier);
        }
        // Horizontal damping is block friction times air drag, so friction 0.6 gives 0.546;
        // vertical uses 0.98 without block friction.
        float friction = blockFriction * airDrag;
        body.setDeltaMovement(movementX * friction, movementY * verticalFriction, movementZ * friction);
    }

    private void travelFallFlying(
            Body body,
            Attributes attributes,
            java.util.Map<String, Interaction.Effect> effects,
            Input input,
            float xxa,
            float zza,
            boolean jumping,
            boolean leatherBoots,
            WorldRules.Tick nativeTick) {
        // A climbable ends gliding and the tick falls back to air travel.
        if (nativeTick.onClimbable()) {
            travelInAir(body, attributes, effects, input, xxa, zza, jumping, leatherBoots, nativeTick);
            body.fallFlying = false;
            return;
        }
        Vec3 movement = fallFlyingMovement(
                new Vec3(body.dx, body.dy, body.dz),
                body.lookAngle(),
                body.angle(OwnLook.Field.PITCH),
                effectiveGravity(body, attributes, effects));
        // Gliding velocity is set before the collision move, with no further drag afterwards.
        body.setDeltaMovement(movement.x(), movement.y(), movement.z());
        move(body, attributes, effects, input, xxa, zza, nativeTick);
    }

    /**
     * Lift is cos² of the pitch in radians: at pitch 0 gravity is cut to a quarter, at ±90 it
     * applies fully. Every look-dependent term is skipped when the look has no horizontal part,
     * avoiding division by zero.
     */
    private static Vec3 fallFlyingMovement(Vec3 movement, Vec3 lookAngle, float xRot, double gravity) {
        float leanAngle = xRot * 0.017453292f;
        double lookHorLength = Math.sqrt(lookAngle.x() * lookAngle.x() + lookAngle.z() * lookAngle.z());
        double moveHorLength = movement.horizontalDistance();
        double liftForce = Mth.square(Math.cos(leanAngle));
        movement = movement.add(0.0, gravity * (-1.0 + liftForce * 0.75), 0.0);

        // Descending converts 10% of downward speed, times lift, into forward and upward speed
        // along the look direction.
        if (movement.y() < 0.0 && lookHorLength > 0.0) {
            double convert = movement.y() * -0.1 * liftForce;
            movement = movement.add(
                    lookAngle.x() * convert / lookHorLength,
                    convert,
                    lookAngle.z() * convert / lookHorLength);
        }
        // Negative pitch trades horizontal speed for climb, adding 3.2 times the converted amount
        // upward.
        if (leanAngle < 0.0f && lookHorLength > 0.0) {
            double convert = moveHorLength * -Mth.sin(leanAngle) * 0.04;
            movement = movement.add(
                    -lookAngle.x() * convert / lookHorLength,
                    convert * 3.2,
                    -lookAngle.z() * convert / lookHorLength);
        }
        // Steers horizontal velocity 10% toward the look direction while keeping the pre-lift
        // horizontal speed.
        if (lookHorLength > 0.0) {
            movement = movement.add(
                    (lookAngle.x() / lookHorLength * moveHorLength - movement.x()) * 0.1,
                    0.0,
                    (lookAngle.z() / lookHorLength * moveHorLength - movement.z()) * 0.1);
        }
        return movement.multiply(0.9900000095367432, 0.9800000190734863, 0.9900000095367432);
    }

    /**
     * Clamps horizontal speed to ±0.15 and downward speed to at most 0.15; holding shift stops
     * descent except inside scaffolding.
     */
    private void handleOnClimbable(Body body, boolean shift) {
        body.fallDistance = 0.0;
        double x = Mth.clamp(body.dx, -0.15000000596046448, 0.15000000596046448);
        double z = Mth.clamp(body.dz, -0.15000000596046448, 0.15000000596046448);
        double y = Math.max(body.dy, -0.15000000596046448);
        if (y < 0.0
                && shift
                && !blocks.name(collide.state(body.blockX(), body.blockY(), body.blockZ()))
                        .equals("minecraft:scaffolding")) {
            y = 0.0;
        }
        body.setDeltaMovement(x, y, z);
    }

    private boolean fits(Body body, EntityPose pose) {
        // Deflated slightly so surfaces that only touch the box do not count as collisions.
        return collide.noCollision(Body.box(body.x, body.y, body.z, pose).deflate(1.0E-7));
    }

    private static float computeModifiedFriction(float friction, float modifier) {
        // Scales the distance from 1: friction 0.91 with modifier 2 gives 0.82, modifier 0 gives
        // 1, and the result is clamped to 0..1.
        return Mth.clamp(1.0f - (1.0f - friction) * modifier, 0.0f, 1.0f);
    }

    private void jumpFromGround(Body body, Attributes attributes, java.util.Map<String, Interaction.Effect> effects) {
        var jumpBoost = effects.get(JUMP_BOOST);
        // Jump strength 0.42 with block factor 1 and boost amplifier 0 gives 0.52.
        float jumpBoostPower = jumpBoost != null ? 0.1f * (jumpBoost.amplifier() + 1.0f) : 0.0f;
        float jumpPower = (float) attributes.value("minecraft:jump_strength") * 1.0f * blockJumpFactor(body)
                + jumpBoostPower;
        // A power this small leaves velocity unchanged.
        if (jumpPower <= 1.0E-5f) {
            return;
        }
        // Keeps any faster upward speed the body already has.
        body.dy = Math.max(jumpPower, body.dy);
        if (body.sprinting) {
            // Sprinting adds a 0.2 push along the facing direction.
            body.dx += -body.movementSine() * 0.2;
            body.dz += body.movementCosine() * 0.2;
        }
    }

    private float blockJumpFactor(Body body) {
        float here = blocks.jumpFactor(collide.state(body.blockX(), body.blockY(), body.blockZ()));
        int[] below = onPos(body, 0.500001f);
        float belowFactor = blocks.jumpFactor(collide.state(below[0], below[1], below[2]));
        // The block at the feet decides unless its factor is exactly 1, in which case the block
        // below does.
        return here == 1.0 ? belowFactor : here;
    }

    /**
     * Input longer than 1 is normalised, shorter input keeps its length, so partial input
     * accelerates less; the result is scaled by speed and rotated by the facing. Input (0, 1) at
     * speed 0.1 facing with sine 0 adds 0.1 along z.
     */
    private static void moveRelative(Body body, float speed, float ix, float iy, float iz) {
        double length = (double) ix * ix + (double) iy * iy + (double) iz * iz;
        if (length < 1.0E-7) {
            body.addDeltaMovement(0.0, 0.0, 0.0);
            return;
        }
        double mxv;
        double myv;
        double mzv;
        if (length > 1.0) {
            double norm = Math.sqrt(length);
            mxv = norm < 9.999999747378752E-6 ? 0.0 : ix / norm;
            myv = norm < 9.999999747378752E-6 ? 0.0 : iy / norm;
            mzv = norm < 9.999999747378752E-6 ? 0.0 : iz / norm;
        } else {
            mxv = ix;
            myv = iy;
            mzv = iz;
        }
        mxv *= speed;
        myv *= speed;
        mzv *= speed;
        float sin = body.movementSine();
        float cos = body.movementCosine();
        body.addDeltaMovement(mxv * cos - mzv * sin, myv, mzv * cos + mxv * sin);
    }

    private void move(
            Body body,
            Attributes attributes,
            java.util.Map<String, Interaction.Effect> effects,
            Input input,
            float xxa,
            float zza,
            WorldRules.Tick nativeTick) {
        // The horizontal displacement actually achieved is handed to auto-jump, not the requested
        // one.
        double beginX = body.x;
        double beginZ = body.z;
        entityMove(body, attributes, effects, input.shift(), xxa, zza, nativeTick);
        if (canAutoJump(body, input)) {
            autoJump.update(collide, body, input, attributes, effects.get(JUMP_BOOST),
                    (float) (body.x - beginX), (float) (body.z - beginZ));
        }
    }

    private boolean canAutoJump(Body body, Input input) {
        // Auto-jump needs no pending timer, ground contact, no shift, no vehicle, movement input,
        // and a block jump factor of at least 1.
        return body.autoJumpTime <= 0
                && body.onGround
                && !input.shift()
                && !body.passenger
                && input.isMoving()
                && blockJumpFactor(body) >= 1.0f;
    }

    private void entityMove(
            Body body,
            Attributes attributes,
            java.util.Map<String, Interaction.Effect> effects,
            boolean shift,
            float xxa,
            float zza,
            WorldRules.Tick nativeTick) {
        // Without physics the body moves straight by its velocity, all collision flags clear and
        // no segment is recorded.
        if (body.noPhysics) {
            body.setPos(body.x + body.dx, body.y + body.dy, body.z + body.dz);
            nativeTick.playerMoved();
            body.horizontalCollision = false;
            body.verticalCollision = false;
            body.verticalCollisionBelow = false;
            body.minorHorizontalCollision = false;
            return;
        }

        float maxUpStep = (float) attributes.value("minecraft:step_height");
        double deltaX = body.dx;
        double deltaY = body.dy;
        double deltaZ = body.dz;
        // Stuck multipliers scale the requested move once, then reset and zero the stored
        // velocity.
        if (body.stuckX * body.stuckX + body.stuckY * body.stuckY + body.stuckZ * body.stuckZ > 1.0E-7) {
            deltaX *= body.stuckX;
            deltaY *= body.stuckY;
            deltaZ *= body.stuckZ;
            body.stuckZ = 0.0;
            body.stuckY = 0.0;
            body.stuckX = 0.0;
            body.setDeltaMovement(0.0, 0.0, 0.0);
        }

        // Edge sneaking trims each axis in 0.05 steps while that offset would leave the feet over
        // a drop deeper than the step height; dx 0.12 goes to 0.07, then 0.02, then 0. The last
        // loop trims both axes together for corners.
        if (!body.flying && !(deltaY > 0.0) && shift && isAboveGround(body, maxUpStep)) {
            double stepX = Math.signum(deltaX) * 0.05;
            double stepZ = Math.signum(deltaZ) * 0.05;
            while (deltaX != 0.0 && canFallAtLeast(body, deltaX, 0.0, maxUpStep)) {
                if (Math.abs(deltaX) <= 0.05) {
                    deltaX = 0.0;
                    break;
                }
                deltaX -= stepX;
            }
            while (deltaZ != 0.0 && canFallAtLeast(body, 0.0, deltaZ, maxUpStep)) {
                if (Math.abs(deltaZ) <= 0.05) {
                    deltaZ = 0.0;
                    break;
                }
                deltaZ -= stepZ;
            }
            while (deltaX != 0.0 && deltaZ != 0.0 && canFallAtLeast(body, deltaX, deltaZ, maxUpStep)) {
                if (Math.abs(deltaX) <= 0.05) {
                    deltaX = 0.0;
                } else {
                    deltaX -= stepX;
                }
                if (Math.abs(deltaZ) <= 0.05) {
                    deltaZ = 0.0;
                } else {
                    deltaZ -= stepZ;
                }
            }
        }

        AABB box = body.box();
        // Returns the movement left after collisions, including any step-up.
        double[] movement = collide.collide(deltaX, deltaY, deltaZ, box, maxUpStep, body.onGround);
        double movementLength = Mth.lengthSquared(movement[0], movement[1], movement[2]);
        // The body stays put only when collisions removed nearly all of a non-negligible requested
        // move.
        if (movementLength > 1.0E-7 || Mth.lengthSquared(deltaX, deltaY, deltaZ) - movementLength < 1.0E-7) {
            // Moves of a block or more while falling check a segment of up to 8 blocks for
            // anything that resets fall distance.
            if (body.fallDistance != 0.0 && movementLength >= 1.0) {
                double length = Math.sqrt(movementLength);
                double distance = Math.min(length, 8.0);
                Vec3 from = new Vec3(body.x, body.y, body.z);
                Vec3 to = from.add(
                        movement[0] / length * distance,
                        movement[1] / length * distance,
                        movement[2] / length * distance);
                if (collide.resetsFallDistance(from, to)) {
                    body.fallDistance = 0.0;
                }
            }
            Vec3 from = new Vec3(body.x, body.y, body.z);
            body.setPos(body.x + movement[0], body.y + movement[1], body.z + movement[2]);
            nativeTick.playerMoved();
            // Segments keep the requested delta and feed the interaction sweep in run.
            body.recordMovement(from, new Vec3(body.x, body.y, body.z), new Vec3(deltaX, deltaY, deltaZ));
        }

        // Collision flags come from comparing requested and resolved movement; ground contact
        // means blocked while moving down.
        boolean xCollision = !Mth.equal(deltaX, movement[0]);
        boolean zCollision = !Mth.equal(deltaZ, movement[2]);
        body.horizontalCollision = xCollision || zCollision;
        boolean movedVertically = Math.abs(deltaY) > 0.0;
        body.verticalCollision = deltaY != movement[1];
        body.verticalCollisionBelow = body.verticalCollision && deltaY < 0.0;
        body.onGround = body.verticalCollisionBelow;
        checkSupportingBlock(body, movement);
        body.minorHorizontalCollision = body.horizontalCollision
                && minorHorizontalCollision(body.angle(OwnLook.Field.YAW), xxa, zza, movement[0], movement[2]);
        // Water contact is refreshed here only when not already in water.
        if (!body.inWater) {
            nativeTick.updateWaterContact();
        }
        body.updateFallDistance(movement[1]);
        // With restitution, bounces are computed only after a vertical hit while moving
        // vertically, or any horizontal hit; otherwise blocked axes stop and landings use the
        // block's bounce.
        if (client.usesCollisionRestitution()) {
            if (movedVertically && body.verticalCollision || body.horizontalCollision) {
                restituteMovementAfterCollisions(body, attributes, effects, shift, xCollision, zCollision, movement[1]);
            }
        } else {
            if (xCollision) {
                body.dx = 0.0;
            }
            if (zCollision) {
                body.dz = 0.0;
            }
            if (body.verticalCollision) {
                body.dy = landingResponse(body.dy, shift, blocks.bounce(effectState(body)));
            }
        }
        if (!body.flying && !body.fallFlying) {
            // Block speed factors skip flying and gliding.
            applyBlockSpeedFactor(body, attributes);
        }
    }

    /**
     * Rotates the input into world space by yaw and reports a minor collision when the actual
     * movement stays within a small angle of the input direction; tiny input or movement never
     * counts.
     */
    static boolean minorHorizontalCollision(float yaw, float xxa, float zza, double dx, double dz) {
        float angle = yaw * 0.017453292f;
        double sin = Mth.sin(angle);
        double cos = Mth.cos(angle);
        double globalX = xxa * cos - zza * sin;
        double globalZ = zza * cos + xxa * sin;
        double inputLength = globalX * globalX + globalZ * globalZ;
        double movementLength = dx * dx + dz * dz;
        if (inputLength < 9.999999747378752E-6 || movementLength < 9.999999747378752E-6) {
            return false;
        }
        double dot = globalX * dx + globalZ * dz;
        return Math.acos(dot / Math.sqrt(inputLength * movementLength)) < 0.13962633907794952;
    }

    private void applyBlockSpeedFactor(Body body, Attributes attributes) {
        int here = collide.state(body.blockX(), body.blockY(), body.blockZ());
        float speedFactor = blocks.speedFactor(here);
        boolean waterOrBubbleColumn = blocks.is(here, Blocks.FLUID)
                && (blocks.name(here).equals("minecraft:water") || blocks.name(here).equals("minecraft:bubble_column"));
        // The block at the feet decides unless its factor is 1 and it is neither water nor a
        // bubble column, in which case the block below is used.
        if (speedFactor == 1.0f && !waterOrBubbleColumn) {
            int[] below = onPos(body, 0.500001f);
            speedFactor = blocks.speedFactor(collide.state(below[0], below[1], below[2]));
        }
        // Movement efficiency blends the factor toward 1: factor 0.4 with efficiency 0.5 gives
        // 0.7.
        float blockSpeedFactor = Mth.lerp((float) attributes.value("minecraft:movement_efficiency"), speedFactor, 1.0f);
        body.dx *= blockSpeedFactor;
        body.dz *= blockSpeedFactor;
    }

    private void restituteMovementAfterCollisions(
            Body body,
            Attributes attributes,
            java.util.Map<String, Interaction.Effect> effects,
            boolean shift,
            boolean xCollision,
            boolean zCollision,
            double movementY) {
        // Shift disables bounce; horizontal axes that collided are reversed and scaled by the
        // restitution.
        double restitution = shift ? 0.0 : attributes.value("minecraft:bounciness");
        double currentX = body.dx;
        double currentY = body.dy;
        double currentZ = body.dz;
        double x = xCollision ? -currentX * restitution : currentX;
        double z = zCollision ? -currentZ * restitution : currentZ;

        if (!body.verticalCollision) {
            body.setDeltaMovement(x, currentY, z);
            return;
        }

        // Landings bounce only when falling at least one gravity's worth, not shifting, and on a
        // block that does not suppress bounce, using the larger of attribute and block bounce;
        // ceiling hits keep the attribute value.
        if (body.verticalCollisionBelow) {
            double landing = 0.0;
            if (!(-currentY < effectiveGravity(body, attributes, effects)) && !shift) {
                int effectState = effectState(body);
                if (!blocks.is(effectState, Blocks.SUPPRESSES_BOUNCE)) {
                    landing = Math.max(restitution, blocks.bounce(effectState));
                }
            }
            restitution = landing;
        }

        double gravityCompensation;
        double effectiveDrag;
        if (restitution > 0.0) {
            // Fraction of the intended vertical move actually made. With dy -0.5 and -0.2 moved it
            // is 0.4; gravity 0.08 gives 0.032 and drag 0.992, so restitution 0.5 yields dy of
            // about 0.264.
            double portionWithMovement = movementY / currentY;
            gravityCompensation = portionWithMovement * effectiveGravity(body, attributes, effects);
            float airDrag = computeModifiedFriction(
                    0.98f,
                    (float) attributes.value("minecraft:air_drag_modifier"));
            effectiveDrag = Mth.lerp(portionWithMovement, 1.0, airDrag);
        } else {
            gravityCompensation = 0.0;
            effectiveDrag = 1.0;
        }
        body.setDeltaMovement(x, (gravityCompensation - currentY) * effectiveDrag * restitution, z);
    }

    /// Vertical velocity after a vertical collision when collision restitution is not used.
    static double landingResponse(double dy, boolean shift, float bounce) {
        // Shift or a non-bouncy block stops vertical motion; a downward hit reflects by the
        // bounce, so -0.6 with 0.8 gives 0.48, while upward hits keep dy.
        if (bounce == 0.0f || shift) {
            return dy * 0.0;
        }
        return dy < 0.0 ? -dy * bounce : dy;
    }

    private int effectState(Body body) {
        // Blocks whose effects apply are sampled 0.2 below the feet.
        int[] pos = onPos(body, 0.2f);
        return collide.state(pos[0], pos[1], pos[2]);
    }

    private boolean isAboveGround(Body body, float maxDownStep) {
        // Counts as above ground when on it, or when within step height of falling and the floor
        // lies within the remaining distance; step 0.6 with fall 0.2 checks 0.4 below.
        return body.onGround || body.fallDistance < maxDownStep && !canFallAtLeast(body, 0.0, 0.0, maxDownStep - body.fallDistance);
    }

    private boolean canFallAtLeast(Body body, double deltaX, double deltaZ, double minHeight) {
        AABB b = body.box();
        // A thin slab from the feet down by minHeight, shifted by the offset and inset by 1.0E-7;
        // empty means the body could fall that far.
        return collide.noCollision(new AABB(
                b.minX() + 1.0E-7 + deltaX,
                b.minY() - minHeight - 1.0E-7,
                b.minZ() + 1.0E-7 + deltaZ,
                b.maxX() - 1.0E-7 + deltaX,
                b.minY(),
                b.maxZ() - 1.0E-7 + deltaZ));
    }

    /// Finds the block supporting the body, retrying at the position before horizontal movement
    /// when the previous tick had support.
    private void checkSupportingBlock(Body body, double[] movement) {
        if (body.onGround) {
            AABB b = body.box();
            AABB testArea = new AABB(b.minX(), b.minY() - 1.0E-6, b.minZ(), b.maxX(), b.minY(), b.maxZ());
            boolean found = findSupportingBlock(body, testArea);
            // The retry at the pre-move offset only happens when the previous tick did find a
            // support block.
            if (!found && !body.onGroundNoBlocks) {
                found = findSupportingBlock(body, testArea.move(-movement[0], 0.0, -movement[2]));
                body.hasSupport = found;
            } else {
                body.hasSupport = found;
            }
            // Remembers a ground contact with no block found, which suppresses the retry next
            // tick.
            body.onGroundNoBlocks = !found;
        } else {
            body.onGroundNoBlocks = false;
            body.hasSupport = false;
        }
    }

    private boolean findSupportingBlock(Body body, AABB box) {
        Collide.Colliders colliders = collide.colliders(box);
        boolean found = false;
        int mx = 0;
        int my = 0;
        int mz = 0;
        double best = Double.MAX_VALUE;
        // Picks the block whose centre is nearest the feet position; ties go to the higher y, then
        // larger z, then larger x.
        for (int i = 0; i < colliders.size(); i++) {
            int px = colliders.x[i];
            int py = colliders.y[i];
            int pz = colliders.z[i];
            double ddx = px + 0.5 - body.x;
            double ddy = py + 0.5 - body.y;
            double ddz = pz + 0.5 - body.z;
            double distance = ddx * ddx + ddy * ddy + ddz * ddz;
            if (distance < best || distance == best && (!found || compare(my, mz, mx, py, pz, px) < 0)) {
                found = true;
                mx = px;
                my = py;
                mz = pz;
                best = distance;
            }
        }
        // Support coordinates are left unchanged when nothing is found.
        if (found) {
            body.supportX = mx;
            body.supportY = my;
            body.supportZ = mz;
        }
        return found;
    }

    private static int compare(int y1, int z1, int x1, int y2, int z2, int x2) {
        if (y1 != y2) {
            return y1 - y2;
        }
        return z1 != z2 ? z1 - z2 : x1 - x2;
    }

    /// Block position at the given depth below the body, preferring the supporting block.
    private int[] onPos(Body body, float offset) {
        // With a known support block, depths above 1.0E-5 use its column; smaller depths return
        // the support block itself.
        if (body.hasSupport) {
            if (offset > 1.0E-5f) {
                int below = collide.state(body.supportX, body.supportY, body.supportZ);
                // WALL or FENCE_GATE, or FENCE for depths up to 0.5, keep the supporting block
                // itself; otherwise only its height is replaced by the depth below the feet.
                boolean keep = offset <= 0.5 && blocks.is(below, Blocks.FENCE) || blocks.is(below, Blocks.WALL) || blocks.is(below, Blocks.FENCE_GATE);
                return keep
                        ? new int[] { body.supportX, body.supportY, body.supportZ }
                        : new int[] { body.supportX, Mth.floor(body.y - offset), body.supportZ };
            }
            return new int[] { body.supportX, body.supportY, body.supportZ };
        }
        // Without support, uses the block at the floored position at the given depth.
        return new int[] { Mth.floor(body.x), Mth.floor(body.y - offset), Mth.floor(body.z) };
    }
}
