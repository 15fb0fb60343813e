/*
 * Copies living-entity and mob state into and out of GenericEntity records. restore writes a
 * Motion and a Head into a LivingEntity, reaching public fields directly and private ones through
 * VarHandles. motion, walk and head read the same values back in matching order. The second
 * restore and bodyControl do the same for a Mob's body rotation controller. All handles are
 * resolved through EntityState.field when the class is first initialised.
 */
package ac.epsilon.world.client;

import ac.epsilon.entity.GenericEntity;

import java.lang.invoke.VarHandle;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.WalkAnimationState;
import net.minecraft.world.entity.ai.control.BodyRotationControl;

final class LivingFields {
    /**
     * Each handle needs a declared field whose name and type match the ones given here. For
     * boolean, int, float, long and double fields the casts on read must use that same primitive
     * type.
     */
    private static final VarHandle JUMPING = EntityState.field(
        LivingEntity.class, "jumping", boolean.class);
    private static final VarHandle JUMP_DELAY = EntityState.field(
        LivingEntity.class, "noJumpDelay", int.class);
    private static final VarHandle SPEED = EntityState.field(
        LivingEntity.class, "speed", float.class);
    private static final VarHandle DEAD = EntityState.field(
        LivingEntity.class, "dead", boolean.class);
    private static final VarHandle ABSORPTION = EntityState.field(
        LivingEntity.class, "absorptionAmount", float.class);
    private static final VarHandle FALL_FLY_TICKS = EntityState.field(
        LivingEntity.class, "fallFlyTicks", int.class);
    private static final VarHandle SPIN_TICKS = EntityState.field(
        LivingEntity.class, "autoSpinAttackTicks", int.class);
    private static final VarHandle SPIN_DAMAGE = EntityState.field(
        LivingEntity.class, "autoSpinAttackDmg", float.class);
    private static final VarHandle KINETIC_TIME = EntityState.field(
        LivingEntity.class, "lastKineticHitFeedbackTime", long.class);
    private static final VarHandle HEAD_TARGET = EntityState.field(
        LivingEntity.class, "lerpYHeadRot", double.class);
    private static final VarHandle HEAD_STEPS = EntityState.field(
        LivingEntity.class, "lerpHeadSteps", int.class);
    /**
     * These walk handles act on the entity's walkAnimation object, not on the entity.
     */
    private static final VarHandle WALK_OLD_SPEED = EntityState.field(
        WalkAnimationState.class, "speedOld", float.class);
    private static final VarHandle WALK_SPEED = EntityState.field(
        WalkAnimationState.class, "speed", float.class);
    private static final VarHandle WALK_POSITION = EntityState.field(
        WalkAnimationState.class, "position", float.class);
    private static final VarHandle WALK_SCALE = EntityState.field(
        WalkAnimationState.class, "positionScale", float.class);
    /**
     * BODY_CONTROL yields the mob's existing controller, and the two handles that follow read and
     * write fields of that controller object.
     */
    private static final VarHandle BODY_CONTROL = EntityState.field(
        Mob.class, "bodyRotationControl", BodyRotationControl.class);
    private static final VarHandle STABLE_TICKS = EntityState.field(
        BodyRotationControl.class, "headStableTime", int.class);
    private static final VarHandle STABLE_YAW = EntityState.field(
        BodyRotationControl.class, "lastStableYHeadRot", float.class);

    private LivingFields() {}

    /**
     * motion, head and motion.walk() must be non-null, because each is read without a check. Every
     * value overwrites the entity's current state with no range checks.
     */
    static void restore(LivingEntity entity, GenericEntity.Motion motion, GenericEntity.Head head) {
        entity.xxa = motion.strafe();
        entity.yya = motion.vertical();
        entity.zza = motion.forward();
        JUMPING.set(entity, motion.jumping());
        JUMP_DELAY.set(entity, motion.jumpDelay());
        SPEED.set(entity, motion.speed());
        // Friction is written through its setter and read back with shouldDiscardFriction, not
        // through a handle.
        entity.setDiscardFriction(motion.discardFriction());
        FALL_FLY_TICKS.set(entity, motion.fallFlyTicks());
        SPIN_TICKS.set(entity, motion.spinTicks());
        SPIN_DAMAGE.set(entity, motion.spinDamage());
        DEAD.set(entity, motion.dead());
        entity.hurtTime = motion.hurtTime();
        entity.hurtDuration = motion.hurtDuration();
        entity.deathTime = motion.deathTime();
        entity.invulnerableTime = motion.invulnerableTime();
        ABSORPTION.set(entity, motion.absorption());
        entity.swinging = motion.swinging();
        // The swing hand is saved by enum constant name, and null means no arm. A name that
        // matches no constant makes valueOf throw IllegalArgumentException.
        entity.swingingArm = motion.swingHand() == null ? null : InteractionHand.valueOf(motion.swingHand());
        entity.swingTime = motion.swingTime();
        entity.attackAnim = motion.attackAnimation();
        entity.oAttackAnim = motion.oldAttackAnimation();
        KINETIC_TIME.set(entity, motion.kineticFeedbackTime());

        GenericEntity.Walk walk = motion.walk();
        // Writes into the entity's existing walk animation object instead of replacing it.
        WALK_OLD_SPEED.set(entity.walkAnimation, walk.oldSpeed());
        WALK_SPEED.set(entity.walkAnimation, walk.speed());
        WALK_POSITION.set(entity.walkAnimation, walk.position());
        WALK_SCALE.set(entity.walkAnimation, walk.positionScale());

        // Current and previous-tick yaws are both restored. HEAD_TARGET and HEAD_STEPS keep any
        // head-turn interpolation that was still in progress.
        entity.yHeadRot = head.yaw();
        entity.yHeadRotO = head.oldYaw();
        entity.yBodyRot = head.bodyYaw();
        entity.yBodyRotO = head.oldBodyYaw();
        HEAD_TARGET.set(entity, head.target());
        HEAD_STEPS.set(entity, head.remainingSteps());
    }

    /**
     * The argument order must follow the Motion record's components, and it mirrors the fields
     * restore writes.
     */
    static GenericEntity.Motion motion(LivingEntity entity) {
        return new GenericEntity.Motion(
            entity.xxa,
            entity.yya,
            entity.zza,
            (boolean) JUMPING.get(entity),
            (int) JUMP_DELAY.get(entity),
            (float) SPEED.get(entity),
            entity.shouldDiscardFriction(),
            (int) FALL_FLY_TICKS.get(entity),
            (int) SPIN_TICKS.get(entity),
            (float) SPIN_DAMAGE.get(entity),
            (boolean) DEAD.get(entity),
            entity.hurtTime,
            entity.hurtDuration,
            entity.deathTime,
            entity.invulnerableTime,
            (float) ABSORPTION.get(entity),
            entity.swinging,
            entity.swingingArm == null ? null : entity.swingingArm.name(),
            entity.swingTime,
            entity.attackAnim,
            entity.oAttackAnim,
            (long) KINETIC_TIME.get(entity),
            walk(entity.walkAnimation)
        );
    }

    /**
     * Reads the four walk animation floats in the order used by the Walk record.
     */
    private static GenericEntity.Walk walk(WalkAnimationState walk) {
        return new GenericEntity.Walk(
            (float) WALK_OLD_SPEED.get(walk),
            (float) WALK_SPEED.get(walk),
            (float) WALK_POSITION.get(walk),
            (float) WALK_SCALE.get(walk)
        );
    }

    /**
     * Reads the head and body yaws plus the pending head interpolation target and remaining steps.
     */
    static GenericEntity.Head head(LivingEntity entity) {
        return new GenericEntity.Head(
            entity.yHeadRot,
            entity.yHeadRotO,
            entity.yBodyRot,
            entity.yBodyRotO,
            (double) HEAD_TARGET.get(entity),
            (int) HEAD_STEPS.get(entity)
        );
    }

    /**
     * Writes into the mob's current body controller in place. The controller object itself is
     * never replaced.
     */
    static void restore(Mob entity, GenericEntity.BodyControl control) {
        Object body = BODY_CONTROL.get(entity);
        STABLE_TICKS.set(body, control.stableTicks());
        STABLE_YAW.set(body, control.stableYaw());
    }

    /**
     * Reads back the same two controller fields that restore writes.
     */
    static GenericEntity.BodyControl bodyControl(Mob entity) {
        Object body = BODY_CONTROL.get(entity);
        return new GenericEntity.BodyControl((int) STABLE_TICKS.get(body), (float) STABLE_YAW.get(body));
    }
}
