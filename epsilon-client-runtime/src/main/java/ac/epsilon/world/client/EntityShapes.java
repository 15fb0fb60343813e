/*
 * Copies an entity's width, height, eye height, fixed flag and attachment points into
 * EntityTransform.Dimensions snapshots, and rebuilds EntityDimensions from them. snapshot reads
 * the private attachment map through POINTS and keys it by attachment name. It returns the
 * previous snapshot unchanged when same finds every value bit-for-bit equal. restore rebuilds
 * attachments by name through EntityAttachments.builder.
 */
package ac.epsilon.world.client;

import ac.epsilon.entity.EntityTransform;

import java.lang.invoke.VarHandle;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.EntityAttachment;
import net.minecraft.world.entity.EntityAttachments;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.phys.Vec3;

/// Converts entity dimensions, including the whole attachment map, to and from snapshots.
final class EntityShapes {
	/**
	 * Handle to the private attachments map inside EntityAttachments, resolved once when the class
	 * loads.
	 */
	private static final VarHandle POINTS = EntityState.field(EntityAttachments.class, "attachments", Map.class);

	private EntityShapes() {
	}

	static EntityTransform.Dimensions snapshot(EntityDimensions live,
											   EntityTransform.Dimensions previous) {
		Map<EntityAttachment, List<Vec3>> attachments = (Map<EntityAttachment, List<Vec3>>) POINTS.get(live.attachments());
		// Reuse the previous snapshot when nothing has changed.
		if (previous != null && same(live, attachments, previous)) return previous;
		// LinkedHashMap keeps the live map's iteration order. Each attachment becomes its name()
		// mapped to a converted list of its points.
		Map<String, List<ac.epsilon.sim.Vec3>> snapshot = new LinkedHashMap<>();
		attachments.forEach((attachment, points) -> snapshot.put(attachment.name(),
			points.stream().map(RemoteActor::vector).toList()));
		return new EntityTransform.Dimensions(live.width(), live.height(), live.eyeHeight(), live.fixed(), snapshot);
	}

	static EntityDimensions restore(EntityTransform.Dimensions snapshot) {
		EntityAttachments.Builder attachments = EntityAttachments.builder();
		snapshot.attachments().forEach((attachment, points) -> {
			for (ac.epsilon.sim.Vec3 point : points) {
				// valueOf needs names produced by snapshot, and an unknown name throws
				// IllegalArgumentException. Points are attached in list order.
				attachments.attach(EntityAttachment.valueOf(attachment), RemoteActor.vector(point));
			}
		});
		return new EntityDimensions(snapshot.width(), snapshot.height(), snapshot.eyeHeight(),
			attachments.build(snapshot.width(), snapshot.height()), snapshot.fixed());
	}

	/**
	 * Compares raw bit patterns, so 0.0 and -0.0 count as different, while a NaN equals a NaN with
	 * identical bits. Any difference means snapshot builds a new object.
	 */
	private static boolean same(EntityDimensions live, Map<EntityAttachment, List<Vec3>> attachments,
								EntityTransform.Dimensions previous) {
		if (Float.floatToRawIntBits(live.width()) != Float.floatToRawIntBits(previous.width())
			|| Float.floatToRawIntBits(live.height()) != Float.floatToRawIntBits(previous.height())
			|| Float.floatToRawIntBits(live.eyeHeight()) != Float.floatToRawIntBits(previous.eyeHeight())
			|| live.fixed() != previous.fixed()
			|| attachments.size() != previous.attachments().size()) return false;
		for (Map.Entry<EntityAttachment, List<Vec3>> entry : attachments.entrySet()) {
			// Equal map sizes, plus every live name being found in the previous snapshot, mean
			// both hold the same attachment names.
			List<ac.epsilon.sim.Vec3> points = previous.attachments().get(entry.getKey().name());
			if (points == null || points.size() != entry.getValue().size()) return false;
			for (int i = 0; i < points.size(); i++) {
				Vec3 point = entry.getValue().get(i);
				ac.epsilon.sim.Vec3 otherPoint = points.get(i);
				if (Double.doubleToRawLongBits(point.x) != Double.doubleToRawLongBits(otherPoint.x())
					|| Double.doubleToRawLongBits(point.y) != Double.doubleToRawLongBits(otherPoint.y())
					|| Double.doubleToRawLongBits(point.z) != Double.doubleToRawLongBits(otherPoint.z())) return false;
			}
		}
		return true;
	}
}
