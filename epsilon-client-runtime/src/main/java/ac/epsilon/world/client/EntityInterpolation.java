/*
 * Saves and restores an InterpolationHandler's private state to and from an EntityLerp record
 * through VarHandles. The pending data lives in a nested InterpolationData object owned by the
 * handler: restore writes into the object already there rather than replacing it, and snapshot
 * reads that same object. Previous-tick position and rotation may be null, and both directions
 * keep null as null.
 */
package ac.epsilon.world.client;

import ac.epsilon.entity.EntityLerp;
import ac.epsilon.entity.EntityTransform;

import java.lang.invoke.VarHandle;

import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

// An InterpolationHandler's state in one place: the step count, the pending interpolation data (steps,
// target position, rotation) and the previous-tick position and rotation. The previous rotation is kept
// as a Vec2 of (pitch, yaw).
final class EntityInterpolation {
    /**
     * DATA_TYPE has to be initialized before the handles below because static fields initialize in
     * textual order, and DATA, STEPS, POSITION, YAW and PITCH all use it.
     */
    private static final Class<?> DATA_TYPE = dataType();
    private static final VarHandle LENGTH =
            EntityState.field(InterpolationHandler.class, "interpolationSteps", int.class);
    private static final VarHandle DATA =
            EntityState.field(InterpolationHandler.class, "interpolationData", DATA_TYPE);
    private static final VarHandle STEPS = EntityState.field(DATA_TYPE, "steps", int.class);
    private static final VarHandle POSITION = EntityState.field(DATA_TYPE, "position", Vec3.class);
    private static final VarHandle YAW = EntityState.field(DATA_TYPE, "yRot", float.class);
    private static final VarHandle PITCH = EntityState.field(DATA_TYPE, "xRot", float.class);
    private static final VarHandle PREVIOUS_POSITION =
            EntityState.field(InterpolationHandler.class, "previousTickPosition", Vec3.class);
    private static final VarHandle PREVIOUS_ROTATION =
            EntityState.field(InterpolationHandler.class, "previousTickRot", Vec2.class);

    private EntityInterpolation() {}

    static void restore(InterpolationHandler handler, EntityLerp snapshot) {
        LENGTH.set(handler, snapshot.length());
        Object data = DATA.get(handler);
        STEPS.set(data, snapshot.steps());
        POSITION.set(data, RemoteActor.vector(snapshot.target()));
        // The data object stores yaw in yRot and pitch in xRot.
        YAW.set(data, snapshot.rotation().yaw());
        PITCH.set(data, snapshot.rotation().pitch());
        PREVIOUS_POSITION.set(
                handler,
                snapshot.previousPosition() == null ? null : RemoteActor.vector(snapshot.previousPosition()));
        EntityTransform.Rotation previous = snapshot.previousRotation();
        // The Vec2 is built as (pitch, yaw), so x holds pitch and y holds yaw. For example, yaw 90
        // and pitch 10 become Vec2(10, 90), and snapshot reads that back as Rotation(90, 10).
        PREVIOUS_ROTATION.set(handler, previous == null ? null : new Vec2(previous.pitch(), previous.yaw()));
    }

    /**
     * Each call reads the handler's live data object, so the record shows the handler's state at
     * the moment of the call.
     */
    static EntityLerp snapshot(InterpolationHandler handler) {
        Object data = DATA.get(handler);
        Vec3 previousPosition = (Vec3) PREVIOUS_POSITION.get(handler);
        Vec2 previousRotation = (Vec2) PREVIOUS_ROTATION.get(handler);
        return new EntityLerp(
                (int) LENGTH.get(handler),
                (int) STEPS.get(data),
                RemoteActor.vector((Vec3) POSITION.get(data)),
                new EntityTransform.Rotation((float) YAW.get(data), (float) PITCH.get(data)),
                previousPosition == null ? null : RemoteActor.vector(previousPosition),
                previousRotation == null ? null : new EntityTransform.Rotation(previousRotation.y, previousRotation.x));
    }

    // InterpolationData is a nested type of InterpolationHandler, looked up by name.
    private static Class<?> dataType() {
        try {
            return Class.forName("net.minecraft.world.entity.InterpolationHandler$InterpolationData");
        } catch (ClassNotFoundException failure) {
            // Wrapping the failure in ExceptionInInitializerError makes a missing nested class
            // fail the loading of EntityInterpolation itself.
            throw new ExceptionInInitializerError(failure);
        }
    }
}
