/* Stands in for Minecraft (not its code): collision queries over blocks, entities and the border. */
package net.minecraft.world.level;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** What blocks an entity's box: block shapes, other entities and the world border. */
public interface CollisionGetter extends BlockGetter {
    WorldBorder getWorldBorder();

    BlockGetter getChunkForCollisions(int chunkX, int chunkZ);

    List<VoxelShape> getEntityCollisions(Entity entity, AABB box);

    default boolean isUnobstructed(Entity except, VoxelShape shape) {
        return true;
    }

    default boolean noCollision(AABB box) {
        return noCollision(null, box);
    }

    /** No block shape, entity or (for an entity) the world border overlaps the box. */
    default boolean noCollision(Entity entity, AABB box) {
        CollisionContext context = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        BlockCollisions<VoxelShape> blocks = new BlockCollisions<>(this, context, box, false, (pos, shape) -> shape);
        while (blocks.hasNext()) {
            if (!blocks.next().isEmpty()) return false;
        }
        if (!getEntityCollisions(entity, box).isEmpty()) return false;
        return entity == null || !Shapes.joinIsNotEmpty(getWorldBorder().getCollisionShape(), Shapes.create(box), BooleanOp.AND);
    }
}
