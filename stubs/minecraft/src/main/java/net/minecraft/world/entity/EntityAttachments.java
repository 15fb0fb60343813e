/* Stands in for Minecraft (not its code): an entity's attachment points. */
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Points relative to the entity's feet, per attachment. Unset attachments default to the top
 * centre (passengers, name tag), the feet (vehicle) or mid height (warden chest).
 */
public class EntityAttachments {
    private final Map<EntityAttachment, List<Vec3>> attachments;

    EntityAttachments(Map<EntityAttachment, List<Vec3>> attachments) {
        this.attachments = attachments;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static EntityAttachments createDefault(float width, float height) {
        return builder().build(width, height);
    }

    /** A point turned by the entity's yaw; indices past the list use its last point. */
    public Vec3 get(EntityAttachment attachment, int index, float yRot) {
        List<Vec3> points = attachments.get(attachment);
        // An index out of range is clamped here; Minecraft's get throws for it, and only
        // getClamped clamps.
        Vec3 point = points.get(Math.min(Math.max(index, 0), points.size() - 1));
        return point.yRot(-yRot * Mth.DEG_TO_RAD);
    }

    public EntityAttachments scale(float x, float y, float z) {
        Map<EntityAttachment, List<Vec3>> scaled = new EnumMap<>(EntityAttachment.class);
        attachments.forEach((attachment, points) -> scaled.put(attachment,
                points.stream().map(point -> point.multiply(x, y, z)).toList()));
        return new EntityAttachments(scaled);
    }

    /** Collects attachment points. */
    public static class Builder {
        private final Map<EntityAttachment, List<Vec3>> attachments = new EnumMap<>(EntityAttachment.class);

        public Builder attach(EntityAttachment attachment, Vec3 point) {
            attachments.computeIfAbsent(attachment, key -> new ArrayList<>()).add(point);
            return this;
        }

        public EntityAttachments build(float width, float height) {
            Map<EntityAttachment, List<Vec3>> all = new EnumMap<>(EntityAttachment.class);
            for (EntityAttachment attachment : EntityAttachment.values()) {
                List<Vec3> points = attachments.get(attachment);
                all.put(attachment, points != null ? List.copyOf(points) : List.of(switch (attachment) {
                    case VEHICLE -> Vec3.ZERO;
                    case WARDEN_CHEST -> new Vec3(0.0, height / 2.0, 0.0);
                    default -> new Vec3(0.0, height, 0.0);
                }));
            }
            return new EntityAttachments(all);
        }
    }
}
