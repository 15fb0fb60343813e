/*
 * Immutable snapshot of an entity's positions, motion, rotation, ground contact, dimensions and
 * bounds; each change builds a new record with one group of fields replaced.
 */
package ac.epsilon.entity;

import ac.epsilon.sim.AABB;
import ac.epsilon.sim.Vec3;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public record EntityTransform(
        Vec3 position, Vec3 oldPosition, Vec3 renderPosition, Vec3 packetPosition,
        Vec3 velocity,
        Rotation rotation, Rotation oldRotation,
        boolean onGround, boolean onGroundNoBlocks, Long supportingBlock,
        Dimensions dimensions,
        AABB bounds
) {
    public EntityTransform settled() {
        // Collapses old and render position onto the current position and the old rotation onto
        // the current one; packetPosition and the other fields carry over.
        return new EntityTransform(
                position, position, position, packetPosition, velocity,
                rotation, rotation, onGround, onGroundNoBlocks, supportingBlock,
                dimensions, bounds
        );
    }

    public EntityTransform withVelocity(Vec3 next) {
        return new EntityTransform(
                position, oldPosition, renderPosition, packetPosition, next,
                rotation, oldRotation, onGround, onGroundNoBlocks, supportingBlock,
                dimensions, bounds
        );
    }

    public record Rotation(float yaw, float pitch) {
    }

    public record Dimensions(float width, float height, float eyeHeight, boolean fixed, Map<String, List<Vec3>> attachments) {
        public Dimensions {
            // Copies into an unmodifiable map of immutable lists, so later changes to the caller's
            // map do not reach the record; null keys, values or list elements throw.
            attachments = attachments.entrySet().stream().collect(Collectors.toUnmodifiableMap(
                    Map.Entry::getKey,
                    entry -> List.copyOf(entry.getValue())
            ));
        }
    }
}
