/* Stands in for Minecraft (not its code): the collision context of an entity. */
package net.minecraft.world.phys.shapes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.FluidState;

/** Sneaking state, feet height, held item and the entity a shape is asked for. */
public class EntityCollisionContext implements CollisionContext {
    static final CollisionContext EMPTY =
            new EntityCollisionContext(false, false, -Double.MAX_VALUE, ItemStack.EMPTY, false, null);
    private final boolean descending;
    private final boolean alwaysStandOnFluid;
    private final double entityBottom;
    private final ItemStack heldItem;
    private final boolean placement;
    private final Entity entity;

    protected EntityCollisionContext(boolean descending, boolean alwaysStandOnFluid, double entityBottom,
                                     ItemStack heldItem, boolean placement, Entity entity) {
        this.descending = descending;
        this.alwaysStandOnFluid = alwaysStandOnFluid;
        this.entityBottom = entityBottom;
        this.heldItem = heldItem;
        this.placement = placement;
        this.entity = entity;
    }

    EntityCollisionContext(Entity entity) {
        this(entity.isDescending(), false, entity.getY(),
                entity instanceof LivingEntity living ? living.getMainHandItem() : ItemStack.EMPTY, false, entity);
    }

    public boolean isDescending() {
        return descending;
    }

    public boolean isPlacement() {
        return placement;
    }

    public boolean isHoldingItem(Item item) {
        return heldItem.is(item);
    }

    /**
     * An entity context here always answers false, as alwaysStandOnFluid is fixed false; Minecraft
     * also asks a living entity whether it can stand on that fluid.
     */
    public boolean canStandOnFluid(FluidState above, FluidState fluid) {
        return alwaysStandOnFluid && !above.getType().isSame(fluid.getType());
    }

    public boolean isAbove(VoxelShape shape, BlockPos pos, boolean defaultValue) {
        return shape.isEmpty() ? defaultValue : entityBottom > pos.getY() + shape.max(Direction.Axis.Y) - 1.0E-5;
    }

    public Entity getEntity() {
        return entity;
    }
}
