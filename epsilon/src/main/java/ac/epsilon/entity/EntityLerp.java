/*
 * Immutable interpolation state: step counts, target position and rotation, and their previous
 * values.
 */
package ac.epsilon.entity;

import ac.epsilon.sim.Vec3;

public record EntityLerp(int length, int steps, Vec3 target, EntityTransform.Rotation rotation,
                         Vec3 previousPosition, EntityTransform.Rotation previousRotation) {
}
