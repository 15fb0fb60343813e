/* Stands in for Minecraft (not its code): smooths an entity toward positions the server sends. */
package net.minecraft.world.entity;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/**
 * Moves an entity to a target over a number of ticks, one equal share of the remaining way per
 * tick. Movement the entity made between steps (since the previous step) carries the target along
 * when the moved target is free of collisions; rotation changes shift the target rotation likewise.
 */
public class InterpolationHandler {
    private final Entity entity;
    private int interpolationSteps;
    private final InterpolationData interpolationData = new InterpolationData();
    private Vec3 previousTickPosition;
    private Vec2 previousTickRot;

    public InterpolationHandler(Entity entity) {
        this(entity, 3);
    }

    public InterpolationHandler(Entity entity, int steps) {
        this.entity = entity;
        this.interpolationSteps = steps;
    }

    public void setInterpolationLength(int steps) {
        interpolationSteps = steps;
    }

    public boolean hasActiveInterpolation() {
        return interpolationData.steps > 0;
    }

    public Vec3 position() {
        return hasActiveInterpolation() ? interpolationData.position : entity.position();
    }

    public float yRot() {
        return hasActiveInterpolation() ? interpolationData.yRot : entity.getYRot();
    }

    public float xRot() {
        return hasActiveInterpolation() ? interpolationData.xRot : entity.getXRot();
    }

    public void interpolateTo(Vec3 position, float yRot, float xRot) {
        if (interpolationSteps == 0) {
            entity.setPos(position);
            entity.setRot(yRot, xRot);
            cancel();
            return;
        }
        interpolationData.steps = interpolationSteps;
        interpolationData.position = position;
        interpolationData.yRot = yRot;
        interpolationData.xRot = xRot;
        previousTickPosition = entity.position();
        previousTickRot = new Vec2(entity.getXRot(), entity.getYRot());
    }

    public void interpolate() {
        if (!hasActiveInterpolation()) {
            cancel();
            return;
        }
        InterpolationData data = interpolationData;
        double share = 1.0 / data.steps;
        if (previousTickPosition != null) {
            Vec3 moved = entity.position().subtract(previousTickPosition);
            if (entity.level().noCollision(entity, entity.makeBoundingBox(data.position.add(moved)))) {
                data.position = data.position.add(moved);
            }
        }
        if (previousTickRot != null) {
            data.yRot += entity.getYRot() - previousTickRot.y;
            data.xRot += entity.getXRot() - previousTickRot.x;
        }
        entity.setPos(Mth.lerp(share, entity.getX(), data.position.x), Mth.lerp(share, entity.getY(), data.position.y),
                Mth.lerp(share, entity.getZ(), data.position.z));
        entity.setRot((float) Mth.rotLerp(share, entity.getYRot(), data.yRot),
                (float) Mth.lerp(share, entity.getXRot(), data.xRot));
        data.steps--;
        previousTickPosition = entity.position();
        previousTickRot = new Vec2(entity.getXRot(), entity.getYRot());
    }

    public void cancel() {
        interpolationData.steps = 0;
        previousTickPosition = null;
        previousTickRot = null;
    }

    /** The pending target. */
    private static final class InterpolationData {
        int steps;
        Vec3 position = Vec3.ZERO;
        float yRot;
        float xRot;
    }
}
