/*
 * Copies an entity's pose between a live Minecraft Entity and an EntityTransform record, in both
 * directions. snapshot reads the pose into a record, restore writes a record back onto an entity,
 * and box turns the record's bounds into a Minecraft AABB. The pose covers the current, old,
 * render and packet-base positions, velocity, current and old rotation, ground flags, the
 * supporting block, dimensions and the bounding box.
 */
package ac.epsilon.world.client;

import ac.epsilon.entity.EntityTransform;
import ac.epsilon.sim.Vec3;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.phys.AABB;

final class EntityTransforms {
    private EntityTransforms() {
    }

    /**
     * Dimensions and the raw position are written first. The stored bounds are then set
     * explicitly, so the saved box is the one that stays on the entity.
     */
    static void restore(Entity entity, EntityTransform pose) {
        EntityTransform.Dimensions size = pose.dimensions();
        EntityState.cachedDimensions(entity, EntityShapes.restore(size));
        EntityState.rawPosition(entity, RemoteActor.vector(pose.position()));
        entity.setBoundingBox(box(pose));
        entity.setOldPosAndRot(
                RemoteActor.vector(pose.oldPosition()),
                pose.oldRotation().yaw(),
                pose.oldRotation().pitch());
        // setOldPosAndRot also writes the xo/yo/zo fields. These assignments must come after it,
        // so the render position can differ from the old position that oldPosition() reads back.
        entity.xo = pose.renderPosition().x();
        entity.yo = pose.renderPosition().y();
        entity.zo = pose.renderPosition().z();
        entity.setYRot(pose.rotation().yaw());
        entity.setXRot(pose.rotation().pitch());
        entity.setDeltaMovement(RemoteActor.vector(pose.velocity()));
        entity.getPositionCodec().setBase(RemoteActor.vector(pose.packetPosition()));
        // The supporting block is stored as a packed long. A null value becomes an empty Optional
        // rather than a position.
        EntityState.ground(entity, pose.onGround(), pose.onGroundNoBlocks(),
                Optional.ofNullable(pose.supportingBlock()).map(BlockPos::of));
    }

    /**
     * previous may be null, and then the dimension snapshot gets no earlier dimensions to compare
     * with. A missing supporting block is stored as null, and the bounding box is copied one
     * coordinate at a time into the simulator's AABB.
     */
    static EntityTransform snapshot(Entity entity, EntityTransform previous) {
        EntityDimensions size = EntityState.dimensions(entity);
        AABB box = entity.getBoundingBox();
        return new EntityTransform(
                RemoteActor.vector(entity.position()),
                RemoteActor.vector(entity.oldPosition()),
                new Vec3(entity.xo, entity.yo, entity.zo),
                RemoteActor.vector(entity.getPositionCodec().getBase()),
                RemoteActor.vector(entity.getDeltaMovement()),
                new EntityTransform.Rotation(entity.getYRot(), entity.getXRot()),
                new EntityTransform.Rotation(entity.yRotO, entity.xRotO),
                entity.onGround(),
                EntityState.noSupport(entity),
                entity.mainSupportingBlockPos.map(BlockPos::asLong).orElse(null),
                EntityShapes.snapshot(size, previous == null ? null : previous.dimensions()),
                new ac.epsilon.sim.AABB(
                        box.minX, box.minY, box.minZ,
                        box.maxX, box.maxY, box.maxZ
                )
        );
    }

    static AABB box(EntityTransform pose) {
        ac.epsilon.sim.AABB box = pose.bounds();
        return new AABB(
                box.minX(), box.minY(), box.minZ(),
                box.maxX(), box.maxY(), box.maxZ()
        );
    }
}
