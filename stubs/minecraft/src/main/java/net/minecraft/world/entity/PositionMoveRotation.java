/* Stands in for Minecraft (not its code): a position, motion and rotation, as teleports carry them. */
package net.minecraft.world.entity;

import java.util.Set;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Position, motion, yaw and pitch. */
public record PositionMoveRotation(Vec3 position, Vec3 deltaMovement, float yRot, float xRot) {
    public static PositionMoveRotation of(Entity entity) {
        return new PositionMoveRotation(entity.position(), entity.getDeltaMovement(), entity.getYRot(), entity.getXRot());
    }

    /**
     * Applies a teleport to a current state: relative fields add to the current value, absolute
     * ones replace it. With ROTATE_DELTA the current motion first turns by the rotation change.
     */
    public static PositionMoveRotation calculateAbsolute(PositionMoveRotation current, PositionMoveRotation change,
                                                         Set<Relative> relatives) {
        double x = relatives.contains(Relative.X) ? current.position.x + change.position.x : change.position.x;
        double y = relatives.contains(Relative.Y) ? current.position.y + change.position.y : change.position.y;
        double z = relatives.contains(Relative.Z) ? current.position.z + change.position.z : change.position.z;
        float yRot = relatives.contains(Relative.Y_ROT) ? current.yRot + change.yRot : change.yRot;
        float xRot = relatives.contains(Relative.X_ROT) ? current.xRot + change.xRot : change.xRot;
        Vec3 motion = current.deltaMovement;
        if (relatives.contains(Relative.ROTATE_DELTA)) {
            motion = motion.xRot((current.xRot - xRot) * Mth.DEG_TO_RAD).yRot((current.yRot - yRot) * Mth.DEG_TO_RAD);
        }
        Vec3 delta = new Vec3(
                relatives.contains(Relative.DELTA_X) ? motion.x + change.deltaMovement.x : change.deltaMovement.x,
                relatives.contains(Relative.DELTA_Y) ? motion.y + change.deltaMovement.y : change.deltaMovement.y,
                relatives.contains(Relative.DELTA_Z) ? motion.z + change.deltaMovement.z : change.deltaMovement.z);
        return new PositionMoveRotation(new Vec3(x, y, z), delta, yRot, xRot);
    }
}
