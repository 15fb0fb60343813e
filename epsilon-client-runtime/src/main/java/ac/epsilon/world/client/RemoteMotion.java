/*
 * Steps a remote player's movement record one tick at a time without keeping a game entity alive,
 * and turns movement updates into jumps or three-step interpolations. receive decodes Move, Sync,
 * Teleport, Velocity, Head and Power updates; nearby targets start a lerp through start, while
 * targets more than 64 blocks away are applied at once. advance then runs a fixed order each tick:
 * save the old position, apply mounting, spectator and bed rules, step item use, interpolation,
 * head and velocity smoothing, swing and pushing, wrap angles, apply attribute changes, and clamp
 * horizontal coordinates. When item use, swinging or passenger placement need real entity logic,
 * it takes a WorldView from the factory, calls the matching method, saves the view, and drops the
 * cached BlockView.
 */
package ac.epsilon.world.client;

import ac.epsilon.entity.Entities;
import ac.epsilon.entity.Remote;
import ac.epsilon.player.State;

import com.github.retrooper.packetevents.protocol.player.GameMode;

import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.VecDeltaCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.phys.Vec3;

final class RemoteMotion {
    private final State state;
    private final Remote data;
    private final Supplier<WorldView> factory;
    /**
     * Created on first use; set back to null, after saveBlocks flushes it, whenever a WorldView
     * has been saved, so later block queries are built from the updated state.
     */
    private BlockView blocks;

    RemoteMotion(State state, Remote data, Supplier<WorldView> factory) {
        this.state = state;
        this.data = data;
        this.factory = factory;
    }

    private BlockView blocks() {
        if (blocks == null) blocks = new BlockView(state, data, factory);
        return blocks;
    }

    /**
     * Returns false for update types not handled here and true for all the cases below.
     */
    boolean receive(Entities.RemoteUpdate update) {
        switch (update) {
            case Entities.Move move -> {
                Vec3 target = null;
                if (move.delta() != null) {
                    var codec = new VecDeltaCodec();
                    codec.setBase(vector(data.packetPosition));
                    var delta = move.delta();
                    // Deltas are in blocks, scaled to 1/4096 units and truncated before decoding;
                    // a delta of 0.5 from base x 10.0 becomes 2048 and decodes to 10.5.
                    target = codec.decode(
                        (long)(delta.x() * 4096.0),
                        (long)(delta.y() * 4096.0),
                        (long)(delta.z() * 4096.0)
                    );
                    // The packet base moves with every decoded delta, regardless of how far
                    // interpolation has progressed, so the next delta is relative to this one.
                    data.packetPosition = vector(target);
                }
                // A rotation-only move passes a null target, and start keeps the current target.
                if (target != null || move.yaw() != null) start(data, target, move.yaw(), move.pitch());
                ground(move.onGround());
            }
            case Entities.Sync sync -> {
                var target = vector(sync.position());
                data.packetPosition = sync.position();
                // The limit is a squared distance, so the jump happens beyond 64 blocks.
                if (!state.entities.ticking.contains(data.id) || vector(data.position).distanceToSqr(target) > 4_096.0) {
                    // Untracked or distant entities jump straight to the position instead of interpolating.
                    position(data, target);
                    rotation(data, sync.yaw(), sync.pitch());
                    oldPosition(data);
                } else {
                    start(data, target, sync.yaw(), sync.pitch());
                }
                // The passenger is positioned only when no lerp is running; a jump does not clear
                // a lerp that was already active.
                if (data.lerp.steps == 0) positionLocalPassenger();
                ground(sync.onGround());
            }
            case Entities.Teleport teleport -> {
                var change = teleport.change();
                var relative = Relative.unpack(change.relatives().getFullMask());
                // Relative fields compose with the active interpolation target, if any.
                var active = data.lerp.steps > 0;
                var base = new PositionMoveRotation(
                    vector(active ? data.lerp.target : data.position),
                    vector(data.velocity),
                    active ? data.lerp.yaw : data.yaw,
                    active ? data.lerp.pitch : data.pitch
                );
                var packet = new PositionMoveRotation(
                    new Vec3(change.x(), change.y(), change.z()),
                    new Vec3(change.dx(), change.dy(), change.dz()),
                    change.yaw(),
                    change.pitch()
                );
                var absolute = PositionMoveRotation.calculateAbsolute(base, packet, relative);
                // Same 64-block limit, measured from the base, which is the lerp target while one
                // is active.
                var far = base.position().distanceToSqr(absolute.position()) > 4096.0;
                if (far) {
                    position(data, absolute.position());
                    velocity(data, absolute.deltaMovement());
                    rotation(data, absolute.yRot(), absolute.xRot());
                    // Apply the same teleport to the previous position as well.
                    var old = PositionMoveRotation.calculateAbsolute(
                        new PositionMoveRotation(vector(data.oldPosition), Vec3.ZERO, data.oldYaw, data.oldPitch),
                        packet,
                        relative
                    );
                    data.oldPosition = vector(old.position());
                    data.oldYaw = old.yRot();
                    data.oldPitch = old.xRot();
                } else {
                    start(data, absolute.position(), absolute.yRot(), absolute.xRot());
                    velocity(data, absolute.deltaMovement());
                }
                ground(teleport.onGround());
                // The passenger is repositioned only after a far jump, once ground state is set.
                if (far) positionLocalPassenger();
            }
            case Entities.Velocity velocity -> {
                data.motionTarget = velocity.velocity();
                // New velocity is approached over the player type's update interval plus one tick;
                // an interval of 2 would give 3 steps.
                data.motionSteps = BuiltInRegistries.ENTITY_TYPE.getValue(
                    Identifier.withDefaultNamespace("player")
                ).updateInterval() + 1;
            }
            case Entities.Head head -> {
                data.headTarget = head.yaw();
                // Head yaw is approached over three ticks; advance reaches the target exactly on
                // the last one.
                data.headSteps = 3;
            }
            case Entities.Power ignored -> {
            }
            default -> { return false; }
        }
        return true;
    }

    /**
     * Skipped when the state shows the local player is not mounted; otherwise the cached blocks
     * are flushed before the view is built, and discarded afterwards because the save may have
     * changed them.
     */
    private void positionLocalPassenger() {
        if (state.entities.provenUnmounted()) return;
        if (blocks != null) blocks.saveBlocks();
        var current = factory.get();
        EntityMotion.positionLocalPassenger(current.remote(data.id), current);
        current.save();
        blocks = null;
    }

    void advance(EntityView.Order order) {
        // Old position is saved before any movement, so everything below forms this tick's delta.
        oldPosition(data);
        var mounted = state.entities.riding.vehicle(data.id) != null;
        if (mounted) velocity(data, Vec3.ZERO);
        data.noPhysics = RemoteMotion.spectator(state, data);
        if (data.noPhysics || mounted) ground(false);
        // On the first tick in bed the player is placed on the bed; a bed at (10, 64, -3) gives
        // (10.5, 64.6875, -2.5).
        if (data.firstTick && data.bed != null) {
            var bed = BlockPos.of(data.bed);
            position(data, new Vec3(bed.getX() + 0.5, bed.getY() + 0.6875, bed.getZ() + 0.5));
        }
        data.firstTick = false;
        // The order is told the block position after each stage that can move the player: here,
        // after interpolation, and after clamping.
        order.move(data.id, BlockPos.containing(vector(data.position)));

        data.effects = MobEffects.tick(data.effects);

        if (data.usingItem) {
            if (blocks != null) blocks.saveBlocks();
            var current = factory.get();
            current.remote(data.id).tickUsingItem();
            current.save();
            blocks = null;
        }

        if (data.lerp.steps > 0) {
            interpolate(data, candidate -> blocks().noCollision(candidate));
        }
        order.move(data.id, BlockPos.containing(vector(data.position)));

        if (data.headSteps > 0) {
            // With three steps the ratios are 1/3, 1/2 and 1, so the last step lands exactly on
            // the target.
            data.headYaw = (float)Mth.rotLerp(1.0 / data.headSteps, data.headYaw, data.headTarget);
            data.headSteps--;
        }
        if (data.motionSteps > 0) {
            var current = vector(data.velocity);
            var target = vector(data.motionTarget);
            // Each step takes an equal share of the remaining gap: current 0, target 0.3 and three
            // steps give 0.1 per tick. A non-finite step is skipped, but the count still goes
            // down.
            var step = new Vec3(
                (target.x - current.x) / data.motionSteps,
                (target.y - current.y) / data.motionSteps,
                (target.z - current.z) / data.motionSteps
            );
            if (step.isFinite()) velocity(data, current.add(step));
            data.motionSteps--;
        }

        if (data.swinging || data.swingTime != 0 || data.attackAnimation != 0) {
            if (blocks != null) blocks.saveBlocks();
            var current = factory.get();
            current.remote(data.id).tickSwing();
            current.save();
            blocks = null;
        }

        // After pushing, the loops below shift oldYaw and oldPitch by whole turns to within [-180,
        // 180) of the current angle; yaw 10 with oldYaw 350 makes oldYaw -10.
        PlayerPush.apply(state, data, blocks());

        while (data.yaw - data.oldYaw < -180) data.oldYaw -= 360;
        while (data.yaw - data.oldYaw >= 180) data.oldYaw += 360;
        while (data.pitch - data.oldPitch < -180) data.oldPitch -= 360;
        while (data.pitch - data.oldPitch >= 180) data.oldPitch += 360;

        // In bed the pitch is forced to 0 and the yaw is kept.
        if (data.bed != null) rotation(data, data.yaw, 0);
        if (data.scaleChanged) data.dimensionsScale = (float)attribute(data, "minecraft:scale");
        // Attribute values pass through the attribute's own sanitizeValue; health is lowered only
        // after a max health change, so a drop from 20 to 10 turns health 15 into 10.
        var maxHealth = (float)attribute(data, "minecraft:max_health");
        if (data.maxHealthChanged && data.health > maxHealth) data.health = Mth.clamp(data.health, 0.0F, maxHealth);
        data.scaleChanged = false;
        data.maxHealthChanged = false;

        // Only x and z are clamped; y is left as it is.
        var clampedX = Mth.clamp(data.position.x(), -2.9999999E7, 2.9999999E7);
        var clampedZ = Mth.clamp(data.position.z(), -2.9999999E7, 2.9999999E7);
        if (clampedX != data.position.x() || clampedZ != data.position.z()) {
            position(data, new Vec3(clampedX, data.position.y(), clampedZ));
        }
        order.move(data.id, BlockPos.containing(vector(data.position)));

        if (blocks != null) blocks.saveBlocks();
    }

    /**
     * Leaving the ground clears all support state. On the ground, a missing support keeps the old
     * supporting block for one call: with support X found before, the first call with none keeps X
     * and sets onGroundNoBlocks, and the next call clears it.
     */
    private void ground(boolean onGround) {
        data.onGround = onGround;
        if (!onGround) {
            data.onGroundNoBlocks = false;
            data.supportingBlock = null;
            return;
        }
        var support = blocks().support();
        if (support != null || data.onGroundNoBlocks) data.supportingBlock = support;
        data.onGroundNoBlocks = support == null;
    }

    static boolean spectator(State state, Remote data) {
        // The profile is looked up once and cached in the record; without a profile the player
        // does not count as a spectator.
        if (data.info == null) data.info = state.entities.profiles.get(data.uuid);
        return data.info != null && data.info.mode == GameMode.SPECTATOR;
    }

    private static double attribute(Remote data, String id) {
        return EntityState.attribute(id).value().sanitizeValue(data.attributes.value(id));
    }

    private static void oldPosition(Remote data) {
        data.oldPosition = data.position;
        data.oldYaw = data.yaw;
        data.oldPitch = data.pitch;
    }

    private static void position(Remote data, net.minecraft.world.phys.Vec3 value) {
        // The record is replaced only when a coordinate differs, so an equal value keeps the
        // existing object.
        if (data.position.x() != value.x || data.position.y() != value.y || data.position.z() != value.z) {
            data.position = vector(value);
        }
    }

    /**
     * Non-finite angles are ignored; pitch is taken mod 360 and clamped, so 100 becomes 90 and
     * -450 becomes -90.
     */
    private static void rotation(Remote data, float yaw, float pitch) {
        if (Float.isFinite(yaw)) data.yaw = yaw;
        if (Float.isFinite(pitch)) data.pitch = Math.clamp(pitch % 360.0F, -90.0F, 90.0F);
    }

    static void velocity(Remote data, net.minecraft.world.phys.Vec3 value) {
        if (value.isFinite()) data.velocity = vector(value);
    }

    /**
     * Missing parts of the target come from the active lerp, or from the current state when none
     * is active. An active lerp already aiming at the same target is left alone, so repeated
     * identical packets do not restart its count. Otherwise three steps start from the current
     * position and rotation.
     */
    static void start(Remote data, Vec3 position, Float yaw, Float pitch) {
        var lerp = data.lerp;
        var interpolating = lerp.steps > 0;
        var target = position == null ? vector(interpolating ? lerp.target : data.position) : position;
        var y = interpolating ? lerp.yaw : data.yaw;
        var x = interpolating ? lerp.pitch : data.pitch;
        if (yaw != null) y = yaw;
        if (pitch != null) x = pitch;
        if (interpolating
            && Float.valueOf(lerp.yaw).equals(y)
            && Float.valueOf(lerp.pitch).equals(x)
            && vector(lerp.target).equals(target)) return;
        lerp.steps = 3;
        lerp.target = vector(target);
        lerp.yaw = y;
        lerp.pitch = x;
        lerp.previous = data.position;
        lerp.previousYaw = data.yaw;
        lerp.previousPitch = data.pitch;
    }

    // Advances one interpolation step toward the target, carrying along any displacement applied since
    // the previous step when the displaced target is free of collisions.
    static void interpolate(Remote data, Predicate<Vec3> free) {
        var lerp = data.lerp;
        // Negative counts are reset to zero, and previous is cleared so no stale displacement is
        // carried into a later lerp.
        if (lerp.steps <= 0) {
            lerp.previous = null;
            lerp.steps = 0;
            return;
        }
        // With position 0, target 3 and no outside movement, the three steps land at 1, 2 and 3.
        var ratio = 1.0 / lerp.steps;
        var target = vector(lerp.target);
        if (lerp.previous != null) {
            var displacement = vector(data.position).subtract(vector(lerp.previous));
            if (free.test(target.add(displacement))) target = target.add(displacement);
            // Rotation changes made outside the lerp are added to the target without any check.
            lerp.yaw += data.yaw - lerp.previousYaw;
            lerp.pitch += data.pitch - lerp.previousPitch;
        }
        lerp.target = vector(target);
        var vanillaPosition = new net.minecraft.world.phys.Vec3(
            Mth.lerp(ratio, data.position.x(), target.x),
            Mth.lerp(ratio, data.position.y(), target.y),
            Mth.lerp(ratio, data.position.z(), target.z)
        );
        var yaw = (float)Mth.rotLerp(ratio, data.yaw, lerp.yaw);
        var pitch = (float)Mth.lerp(ratio, data.pitch, lerp.pitch);
        position(data, vanillaPosition);
        rotation(data, yaw % 360.0F, pitch % 360.0F);
        lerp.steps--;
        // The stepped result is stored so the next call can detect movement applied from outside
        // in between.
        lerp.previous = vector(vanillaPosition);
        lerp.previousYaw = data.yaw;
        lerp.previousPitch = data.pitch;
    }

    static net.minecraft.world.phys.Vec3 vector(ac.epsilon.sim.Vec3 value) {
        return new net.minecraft.world.phys.Vec3(value.x(), value.y(), value.z());
    }

    static ac.epsilon.sim.Vec3 vector(net.minecraft.world.phys.Vec3 value) {
        return new ac.epsilon.sim.Vec3(value.x, value.y, value.z);
    }
}
