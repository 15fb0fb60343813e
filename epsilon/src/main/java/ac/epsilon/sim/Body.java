/*
 * Holds one player's simulated physical state: position, velocity, rotations, collision and
 * support flags, fluid contact, fall distance, jump, sprint and flight timers, pose and
 * attributes, along with the rules that update it. Rotations live either in plain float fields or,
 * while `look` is non-null, in an `OwnLook`. In that mode reads go through `angle`, writes go
 * through the `source*` methods, and `look(OwnLook)` folds every known value back into the fields.
 * The tick helpers reset previous-tick position and rotation, and `movementReported` advances the
 * report state. `copy()` yields a snapshot whose later field writes do not affect the original.
 */
package ac.epsilon.sim;

import ac.epsilon.player.Attributes;
import ac.epsilon.player.FlightSpeed;
import ac.epsilon.player.Input;
import ac.epsilon.player.LookRead;
import ac.epsilon.player.MovementReports;
import ac.epsilon.player.OwnLook;
import ac.epsilon.session.Motion;

import com.github.retrooper.packetevents.protocol.entity.pose.EntityPose;
import com.github.retrooper.packetevents.protocol.player.GameMode;
import com.github.retrooper.packetevents.protocol.teleport.RelativeFlag;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.EqualsAndHashCode;

/**
 * Lombok derives equality from every non-static field, including the private look, the reports,
 * the movement list and the attributes, so two bodies are equal only when all of these match.
 */
@EqualsAndHashCode
public final class Body {

    /**
     * Besides being the horizontal size of every pose except dying and sleeping, this is also the
     * height used for swimming, fall-flying and spin-attack poses.
     */
    static final float WIDTH = 0.6f;
    static final float HEIGHT_STANDING = 1.8f;
    static final float HEIGHT_CROUCHING = 1.5f;

    public double x;
    public double y;
    public double z;
    /**
     * Set from the current position by beginEntityTick and recomputed by teleport. renderPosition
     * starts as the same instance, and snap later replaces only renderPosition.
     */
    public Vec3 oldPosition = new Vec3(0.0, 0.0, 0.0);
    public Vec3 renderPosition = oldPosition;

    public double dx;
    public double dy;
    public double dz;

    public float yRot;
    public float xRot;
    public float yRotO;
    public float xRotO;
    /**
     * Null means the float rotation fields are authoritative. When non-null, angle() reads from it
     * and throws LookRead for any field it does not know.
     */
    private OwnLook look;
    public MovementReports reports = new MovementReports();

    public float xxa;
    public float zza;
    public boolean jumping;
    public boolean controlledCamera = true;
    public boolean passenger;
    public float yHeadRot, yHeadRotO;

    public boolean onGround;
    public boolean horizontalCollision;
    public boolean minorHorizontalCollision;
    public boolean verticalCollision;
    public boolean verticalCollisionBelow;
    public boolean onGroundNoBlocks;
    public boolean hasSupport;
    public int supportX, supportY, supportZ;
    public double fallDistance;

    /**
     * jumpTriggerTimes works as a bit window for double-tap flight. Bit 0 set means no window is
     * open, and a press loads 0x80, which tickFlightWindow shifts down one bit per tick. For
     * example, 0x80 becomes 0x40, then 0x20, and after seven ticks it reaches 1, where bit 0
     * sticks.
     */
    public int noJumpDelay, jumpTriggerTimes = 1, autoJumpTime, jumpRidingTicks;
    public float jumpRidingScale;
    public JumpableVehicle jumpableVehicle;

    public boolean flying;
    public boolean mayFly;
    public boolean spectatorMode;
    public boolean noPhysics;
    public FlightSpeed flyingSpeed = FlightSpeed.DEFAULT;

    public boolean sprinting;
    public int sprintTriggerTimes = 1;

    public boolean inWater, eyeInWater, underWater, swimming;
    public double waterHeight, lavaHeight;

    public boolean fallFlying;
    public boolean sleeping, noGravity, crouching;
    public EntityPose pose = EntityPose.STANDING;

    public double stuckX, stuckY, stuckZ;
    public boolean isInPowderSnow, wasInPowderSnow;
    public boolean insideNetherPortal;

    public List<Movement> movementsThisTick = List.of();
    public Attributes attributes;

    /**
     * The list is always replaced rather than mutated, so a Body from copy() that shares the old
     * list does not see records added afterwards.
     */
    public void recordMovement(Vec3 from, Vec3 to, Vec3 delta) {
        var movement = new Movement(from, to, delta);
        if (movementsThisTick.isEmpty()) {
            movementsThisTick = List.of(movement);
            return;
        }
        var recorded = new ArrayList<>(movementsThisTick);
        // Once 100 records are held, the two oldest are merged into a single span
        // without a delta before the new movement is appended.
        if (recorded.size() >= 100) {
            var first = recorded.removeFirst();
            var second = recorded.removeFirst();
            recorded.addFirst(new Movement(first.from(), second.to(), null));
        }
        recorded.add(movement);
        movementsThisTick = List.copyOf(recorded);
    }

    /// Moves the powder snow flag into its previous-tick slot and clears it.
    public void baseTick() {
        wasInPowderSnow = isInPowderSnow;
        isInPowderSnow = false;
    }

    /**
     * Primitive and enum fields are duplicated. reports and attributes go through their own
     * copy(), while the vectors, look, jumpableVehicle, flyingSpeed and the movement list are
     * shared by reference.
     */
    public Body copy() {
        var b = new Body();
        b.x = x;
        b.y = y;
        b.z = z;
        b.oldPosition = oldPosition;
        b.renderPosition = renderPosition;
        b.dx = dx;
        b.dy = dy;
        b.dz = dz;
        b.yRot = yRot;
        b.xRot = xRot;
        b.yRotO = yRotO;
        b.xRotO = xRotO;
        b.look = look;
        b.reports = reports.copy();
        b.xxa = xxa;
        b.zza = zza;
        b.jumping = jumping;
        b.controlledCamera = controlledCamera;
        b.passenger = passenger;
        b.yHeadRot = yHeadRot;
        b.yHeadRotO = yHeadRotO;
        b.onGround = onGround;
        b.horizontalCollision = horizontalCollision;
        b.minorHorizontalCollision = minorHorizontalCollision;
        b.verticalCollision = verticalCollision;
        b.verticalCollisionBelow = verticalCollisionBelow;
        b.onGroundNoBlocks = onGroundNoBlocks;
        b.hasSupport = hasSupport;
        b.supportX = supportX;
        b.supportY = supportY;
        b.supportZ = supportZ;
        b.fallDistance = fallDistance;
        b.noJumpDelay = noJumpDelay;
        b.jumpTriggerTimes = jumpTriggerTimes;
        b.autoJumpTime = autoJumpTime;
        b.jumpRidingTicks = jumpRidingTicks;
        b.jumpRidingScale = jumpRidingScale;
        b.jumpableVehicle = jumpableVehicle;
        b.flying = flying;
        b.mayFly = mayFly;
        b.spectatorMode = spectatorMode;
        b.noPhysics = noPhysics;
        b.flyingSpeed = flyingSpeed;
        b.sprinting = sprinting;
        b.sprintTriggerTimes = sprintTriggerTimes;
        b.inWater = inWater;
        b.eyeInWater = eyeInWater;
        b.waterHeight = waterHeight;
        b.lavaHeight = lavaHeight;
        b.underWater = underWater;
        b.swimming = swimming;
        b.fallFlying = fallFlying;
        b.sleeping = sleeping;
        b.noGravity = noGravity;
        b.crouching = crouching;
        b.pose = pose;
        b.stuckX = stuckX;
        b.stuckY = stuckY;
        b.stuckZ = stuckZ;
        b.isInPowderSnow = isInPowderSnow;
        b.wasInPowderSnow = wasInPowderSnow;
        b.insideNetherPortal = insideNetherPortal;
        b.movementsThisTick = movementsThisTick;
        b.attributes = attributes == null ? null : attributes.copy();
        return b;
    }

    /**
     * A null delta marks a record that recordMovement built by merging two older records into one
     * span.
     */
    public record Movement(Vec3 from, Vec3 to, Vec3 delta) {
    }

    public boolean hasLook() {
        return look != null;
    }

    public boolean emptyLook() {
        return look != null && look.isEmpty();
    }

    public boolean deferredOldHead() {
        return look != null && look.deferredOldHead();
    }

    /**
     * Without a look owner, this builds an exact look from the current fields and report angles,
     * so callers always receive an OwnLook.
     */
    public OwnLook look() {
        return look != null ? look : OwnLook.exact(yRot, xRot, yRotO, xRotO, yHeadRot, yHeadRotO,
                reports.yaw(), reports.pitch());
    }

    /// Copies this body's current yaw and pitch into the destination body, either as plain
    /// angles or through the destination's own look when it has one.
    public void copyCurrentLookTo(Body destination) {
        if (!destination.hasLook()) {
            // The destination's finite check and pitch clamp apply here, and angle() throws
            // LookRead if this body's look lacks yaw or pitch.
            destination.sourceYaw(angle(OwnLook.Field.YAW));
            destination.sourcePitch(angle(OwnLook.Field.PITCH));
        } else {
            destination.look(look().copyCurrentTo(destination.look()));
        }
    }

    /**
     * Builds an exact look from the current fields, applies constructorHead to it and installs the
     * result through look(OwnLook). An existing look is rejected.
     */
    public void initializeHeadLook() {
        if (look != null) {
            throw new IllegalStateException("head initialization requires a new look owner");
        }
        look(look().constructorHead());
    }

    /**
     * A null value throws. An empty look is stored without touching the fields. Otherwise each
     * known angle is copied into its field, and the look is dropped back to null once it has no
     * unknown variables, so later reads come straight from the fields.
     */
    public void look(OwnLook value) {
        look = Objects.requireNonNull(value);
        if (look.isEmpty()) {
            return;
        }
        look.known(OwnLook.Field.YAW).ifPresent(known -> yRot = known);
        look.known(OwnLook.Field.PITCH).ifPresent(known -> xRot = known);
        look.known(OwnLook.Field.OLD_YAW).ifPresent(known -> yRotO = known);
        look.known(OwnLook.Field.OLD_PITCH).ifPresent(known -> xRotO = known);
        look.known(OwnLook.Field.HEAD_YAW).ifPresent(known -> yHeadRot = known);
        // With a deferred old head, the old head yaw is left unchanged and the look is kept, even
        // if nothing else is unknown.
        if (look.deferredOldHead()) {
            return;
        }
        look.known(OwnLook.Field.OLD_HEAD_YAW).ifPresent(known -> yHeadRotO = known);
        if (!look.hasUnknownVariables()) {
            look = null;
        }
    }

    public boolean knownAngle(OwnLook.Field field) {
        // This is true for every field when there is no look, false for every field when the look
        // is empty, and otherwise depends on whether the look knows the field.
        return look == null || !look.isEmpty() && look.known(field).isPresent();
    }

    public float angle(OwnLook.Field field) {
        return look != null ? look.known(field).orElseThrow(() -> new LookRead(field))
                : switch (field) {
                    case YAW -> yRot;
                    case PITCH -> xRot;
                    case OLD_YAW -> yRotO;
                    case OLD_PITCH -> xRotO;
                    case HEAD_YAW -> yHeadRot;
                    case OLD_HEAD_YAW -> yHeadRotO;
                    case SENT_YAW -> reports.yaw();
                    case SENT_PITCH -> reports.pitch();
                };
    }

    /**
     * jumpableVehicle is cleared before the angles are read, so it stays cleared even if angle()
     * throws LookRead.
     */
    public void movementReported() {
        jumpableVehicle = null;
        reports.advance(controlledCamera, passenger, angle(OwnLook.Field.YAW),
                angle(OwnLook.Field.PITCH), onGround, horizontalCollision);
        // The look is advanced only when the player drives its own camera and is not riding.
        if (look != null && controlledCamera && !passenger) {
            look(look.sourceMovementReport());
        }
    }

    public void sourceYaw(float value) {
        if (look != null) {
            look(look.sourceSetYaw(value));
        } else if (Float.isFinite(value)) {
            yRot = value;
        }
    }

    public void sourcePitch(float value) {
        if (look != null) {
            look(look.sourceSetPitch(value));
        } else if (Float.isFinite(value)) {
            // The pitch is reduced with a sign-keeping remainder and then clamped. For example,
            // 370 gives 10, -370 gives -10, and 200 stays 200 before being clamped to 90.
            xRot = Math.clamp(value % 360f, -90f, 90f);
        }
    }

    public void sourceHeadYaw(float value) {
        if (look != null) {
            look(look.sourceSetHeadYaw(value));
        } else {
            yHeadRot = value;
        }
    }

    public void sourceOldYaw(float yaw) {
        if (look != null) {
            look(look.sourceSetOldYaw(yaw));
        } else {
            yRotO = yaw;
        }
    }

    public void sourceOldRotation(float yaw, float pitch) {
        if (look != null) {
            look(look.sourceSetOldRotation(yaw, pitch));
        } else {
            yRotO = yaw;
            xRotO = pitch;
        }
    }

    public void sourcePlayerHeadUpdate() {
        if (look != null) {
            look(look.sourcePlayerHeadUpdate());
        } else {
            yHeadRot = yRot;
        }
    }

    /**
     * With a look, the result comes from its head range checks. In plain mode, null means no
     * pending check, and an empty list means the head range check did not terminate.
     */
    public List<OwnLook> completedLook() {
        if (look != null) {
            return look.sourceHeadRangeChecks();
        }
        var difference = yHeadRot - yHeadRotO;
        // A difference in [-180, 180) needs no work. Because both comparisons are false for NaN, a
        // NaN difference also returns null.
        if (!(difference < -180f) && !(difference >= 180f)) {
            return null;
        }
        if (!OwnLook.headRangeTerminates(yHeadRot, yHeadRotO)) {
            return List.of();
        }
        // For example, a head yaw of 190 against an old head yaw of 0 gives a difference of 190,
        // so the old value is normalized toward the current one.
        yHeadRotO = OwnLook.normalizeHead(yHeadRot, yHeadRotO);
        return null;
    }

    public float movementSine() {
        // 0.017453292f is π/180, which converts the yaw from degrees to radians.
        return Mth.sin(angle(OwnLook.Field.YAW) * 0.017453292f);
    }

    public float movementCosine() {
        return Mth.cos(angle(OwnLook.Field.YAW) * 0.017453292f);
    }

    /**
     * attributes must be set before this is called. A body copied from one without attributes also
     * has none.
     */
    public void setSprinting(boolean value) {
        sprinting = value;
        attributes.sprinting(value);
    }

    /**
     * This holds when a fresh jump press arrives while the flight window bits are set, yet
     * advanceFlightToggle would not toggle because auto-jump is still counting or bit 0 is set.
     */
    public boolean flightMaySplit(Input before, Input input) {
        return flightKeyPressed(before, input) && mayToggleFlight()
                && (jumpTriggerTimes & ~1) != 0
                && (autoJumpTime > 0 || (jumpTriggerTimes & 1) != 0);
    }

    /**
     * Auto-jump time is decremented before the press is checked, and a press during auto-jump only
     * opens the window. A press with bit 0 set clears it and loads 0x80. A press inside an open
     * window toggles flight and resets the value to 1.
     */
    public boolean advanceFlightToggle(Input before, Input input) {
        var wasAutoJump = autoJumpTime > 0;
        if (wasAutoJump) {
            --autoJumpTime;
        }
        if (!flightKeyPressed(before, input)) {
            return false;
        }
        if (wasAutoJump) {
            if ((jumpTriggerTimes & 1) != 0) {
                jumpTriggerTimes |= 0x80;
            }
            return false;
        }
        if ((jumpTriggerTimes & 1) != 0) {
            jumpTriggerTimes = (jumpTriggerTimes & ~1) | 0x80;
            return false;
        }
        if (!mayToggleFlight()) {
            return false;
        }
        jumpTriggerTimes = 1;
        return true;
    }

    /**
     * This predicts advanceFlightToggle's true result from the current state without changing any
     * timer.
     */
    public boolean togglesFlight(Input before, Input input) {
        return flightKeyPressed(before, input) && autoJumpTime <= 0
                && (jumpTriggerTimes & 1) == 0 && mayToggleFlight();
    }

    private boolean mayToggleFlight() {
        // Riders may toggle only while a jumpable vehicle is recorded for this report.
        return !swimming() && (!passenger || jumpableVehicle != null);
    }

    private boolean flightKeyPressed(Input before, Input input) {
        // This is a rising edge: jump must be up in the previous input and down in the current
        // one.
        return mayFly && !spectatorMode && !before.jump() && input.jump();
    }

    public boolean swimming() {
        // The swimming flag counts only while the body is neither flying nor without physics.
        return !flying && !noPhysics && swimming;
    }

    public void tickFlightWindow() {
        jumpTriggerTimes = (jumpTriggerTimes >>> 1) | (jumpTriggerTimes & 1);
    }

    public void fluidContact(double waterHeight, double lavaHeight, boolean eyeInWater) {
        this.waterHeight = waterHeight;
        this.lavaHeight = lavaHeight;
        this.eyeInWater = eyeInWater;
        // inWater is derived solely from the water height, and any water contact cancels
        // accumulated fall distance.
        inWater = waterHeight > 0;
        if (inWater) {
            fallDistance = 0;
        }
    }

    public void updateFallDistance(double movementY) {
        if (!inWater && movementY < 0) {
            // Only downward movement outside water adds to the fall distance, rounded to float
            // precision. For example, a movementY of -0.5 adds 0.5, and landing resets the total
            // to 0.
            fallDistance -= (float) movementY;
        }
        if (onGround) {
            fallDistance = 0;
        }
    }

    public static AABB box(double x, double y, double z, EntityPose pose) {
        // For example, standing at (0, 64, 0) gives a box from (-0.3, 64, -0.3) to (0.3, 65.8,
        // 0.3).
        var halfWidth = width(pose) / 2f;
        var height = height(pose);
        return new AABB(x - halfWidth, y, z - halfWidth,
                x + halfWidth, y + height, z + halfWidth);
    }

    public float width() {
        return width(pose);
    }

    public float height() {
        return height(pose);
    }

    private static float width(EntityPose pose) {
        return pose != EntityPose.DYING && pose != EntityPose.SLEEPING ? WIDTH : 0.2f;
    }

    private static float height(EntityPose pose) {
        return switch (pose) {
            case SWIMMING, FALL_FLYING, SPIN_ATTACK -> WIDTH;
            case CROUCHING -> HEIGHT_CROUCHING;
            case DYING, SLEEPING -> 0.2f;
            default -> HEIGHT_STANDING;
        };
    }

    public AABB box() {
        return box(x, y, z, pose);
    }

    public float eyeHeight() {
        return switch (pose) {
            case SLEEPING -> 0.2f;
            case CROUCHING -> 1.27f;
            case SWIMMING, FALL_FLYING, SPIN_ATTACK -> 0.4f;
            default -> 1.62f;
        };
    }

    public double fluidJumpThreshold() {
        // Only the sleeping eye height of 0.2 falls below 0.4. Swimming, at exactly 0.4, keeps the
        // 0.4 threshold.
        return eyeHeight() < 0.4 ? 0 : 0.4;
    }

    public void applyGameMode(GameMode mode) {
        var spectator = mode == GameMode.SPECTATOR;
        spectatorMode = spectator;
        mayFly = mode == GameMode.CREATIVE || spectator;
        // Creative keeps the current flying state, spectator forces flying on, and every other
        // mode turns it off.
        if (mode != GameMode.CREATIVE) {
            flying = spectator;
        }
    }

    public void teleport(Motion.Spot spot) {
        var relative = spot.relatives();
        // Each relative axis adds the offset to the current value, while an absolute axis replaces
        // it. For example, with x = 10 and spot.x = 2, a relative X gives 12 and an absolute X
        // gives 2.
        var nx = (relative.has(RelativeFlag.X) ? x : 0) + spot.x();
        var ny = (relative.has(RelativeFlag.Y) ? y : 0) + spot.y();
        var nz = (relative.has(RelativeFlag.Z) ? z : 0) + spot.z();

        var yaw = (relative.has(RelativeFlag.YAW) ? angle(OwnLook.Field.YAW) : 0f) + spot.yaw();
        var pitch = Mth.clamp((relative.has(RelativeFlag.PITCH) ? angle(OwnLook.Field.PITCH) : 0f) + spot.pitch(), -90f, 90f);
        // The previous-tick angles receive the same offset so that the old and current rotations
        // stay aligned. Both pitches are clamped to [-90, 90].
        var oldYaw = (relative.has(RelativeFlag.YAW) ? angle(OwnLook.Field.OLD_YAW) : 0f) + spot.yaw();
        var oldPitch = Mth.clamp((relative.has(RelativeFlag.PITCH) ? angle(OwnLook.Field.OLD_PITCH) : 0f) + spot.pitch(), -90f, 90f);

        // The velocity is rotated using the angles still stored from before the teleport, which is
        // why the new yaw and pitch are written only at the end of this method.
        var velocity = new Vec3(dx, dy, dz);
        if (relative.has(RelativeFlag.ROTATE_DELTA)) {
            velocity = velocity.xRot((float) Math.toRadians(angle(OwnLook.Field.PITCH) - pitch));
            velocity = velocity.yRot((float) Math.toRadians(angle(OwnLook.Field.YAW) - yaw));
        }

        setPos(nx, ny, nz);
        // The previous-tick position follows the same relative rule, using the old position
        // instead of the current one.
        oldPosition = new Vec3((relative.has(RelativeFlag.X) ? oldPosition.x() : 0.0) + spot.x(),
                (relative.has(RelativeFlag.Y) ? oldPosition.y() : 0.0) + spot.y(),
                (relative.has(RelativeFlag.Z) ? oldPosition.z() : 0.0) + spot.z());
        renderPosition = oldPosition;
        setDeltaMovement(relative.has(RelativeFlag.DELTA_X) ? velocity.x() + spot.dx() : spot.dx(),
                relative.has(RelativeFlag.DELTA_Y) ? velocity.y() + spot.dy() : spot.dy(),
                relative.has(RelativeFlag.DELTA_Z) ? velocity.z() + spot.dz() : spot.dz());
        sourceYaw(yaw);
        sourcePitch(pitch);
        sourceOldRotation(oldYaw, oldPitch);
    }

    public void setDeltaMovement(double x, double y, double z) {
        // If any component is NaN or infinite, the whole update is dropped and all three
        // components keep their previous values.
        if (Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)) {
            dx = x;
            dy = y;
            dz = z;
        }
    }

    public void addDeltaMovement(double x, double y, double z) {
        // A sum that overflows to infinity leaves the velocity unchanged.
        setDeltaMovement(dx + x, dy + y, dz + z);
    }

    public void halveFallDistanceInLava() {
        if (lavaHeight > 0) {
            fallDistance *= 0.5;
        }
    }

    public Vec3 lookAngle() {
        // Both angles are converted to radians and the yaw is negated. For example, yaw 0 and
        // pitch 0 give (0, 0, 1), yaw 90 gives about (-1, 0, 0), and pitch 90 gives about (0, -1,
        // 0).
        var realXRot = angle(OwnLook.Field.PITCH) * 0.017453292f;
        var realYRot = -angle(OwnLook.Field.YAW) * 0.017453292f;
        var yCos = Mth.cos(realYRot);
        var ySin = Mth.sin(realYRot);
        var xCos = Mth.cos(realXRot);
        var xSin = Mth.sin(realXRot);
        return new Vec3(ySin * xCos, -xSin, yCos * xCos);
    }

    public boolean visuallyCrawling() {
        // A fall-flying pose counts only while the fallFlying flag is off, and neither pose counts
        // in water.
        return (pose == EntityPose.SWIMMING || pose == EntityPose.FALL_FLYING && !fallFlying) && !inWater;
    }

    public void setPos(double x, double y, double z) {
        if (this.x != x || this.y != y || this.z != z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /// Stores the previous position and rotation at the start of an entity tick and stops passengers' motion.
    public void beginEntityTick() {
        oldPosition = new Vec3(x, y, z);
        renderPosition = oldPosition;
        // In look mode, the reset is handed to the look and then folded back into the fields by
        // look(OwnLook).
        if (look == null) {
            yRotO = yRot;
            xRotO = xRot;
        } else {
            look(look.sourceOldReset());
        }
        if (passenger) {
            setDeltaMovement(0, 0, 0);
        }
    }

    /// Stores the previous head yaw and clears ground contact for spectators and passengers.
    public void beginTick(boolean spectator) {
        if (look == null) {
            yHeadRotO = yHeadRot;
        } else {
            look(look.sourceOldHeadReset());
        }
        // noPhysics is overwritten from the spectator argument on every tick.
        noPhysics = spectator;
        if (spectator || passenger) {
            onGround = false;
            onGroundNoBlocks = false;
            hasSupport = false;
        }
    }

    public void snap(double x, double y, double z) {
        // Only x and z are clamped, to ±3e7, and y passes through unchanged. renderPosition moves
        // to the new spot, while oldPosition keeps the start-of-tick value.
        setPos(Mth.clamp(x, -3.0e7, 3.0e7), y, Mth.clamp(z, -3.0e7, 3.0e7));
        renderPosition = new Vec3(this.x, this.y, this.z);
    }

    public int blockX() {
        // Flooring maps negative coordinates down, so -0.5 lies in block -1.
        return Mth.floor(x);
    }

    public int blockY() {
        return Mth.floor(y);
    }

    public int blockZ() {
        return Mth.floor(z);
    }

    @Override
    public String toString() {
        return "(%s, %s, %s) v(%s, %s, %s)%s%s".formatted(x, y, z, dx, dy, dz, onGround ? " ground" : "", sprinting ? " sprint" : "");
    }

    /**
     * Only stores a cooldown. Each movementReported call clears the body's reference to it.
     */
    public record JumpableVehicle(int cooldown) {}
}
