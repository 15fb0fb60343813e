/* Stands in for Minecraft (not its code): who a collision shape is asked for. */
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.material.FluidState;

/** The entity (or nobody) a shape is for; some shapes depend on it. */
public interface CollisionContext {
    static CollisionContext empty() {
        return EntityCollisionContext.EMPTY;
    }

    static CollisionContext of(Entity entity) {
        return new EntityCollisionContext(entity);
    }

    boolean isDescending();

    boolean isHoldingItem(Item item);

    boolean canStandOnFluid(FluidState above, FluidState fluid);

    boolean isAbove(VoxelShape shape, net.minecraft.core.BlockPos pos, boolean defaultValue);
}
