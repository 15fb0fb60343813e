/* Stands in for Minecraft (not its code): the item frame. */
package net.minecraft.world.entity.decoration;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A frame holding an item at a rotation. */
public class ItemFrame extends BlockAttachedEntity {
    private static final EntityDataAccessor<ItemStack> DATA_ITEM = SynchedEntityData.defineId(ItemFrame.class, EntityDataSerializers.ITEM_STACK);
    private static final EntityDataAccessor<Integer> DATA_ROTATION = SynchedEntityData.defineId(ItemFrame.class, EntityDataSerializers.INT);

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_ITEM, ItemStack.EMPTY).define(DATA_ROTATION, 0);
    }

    /** Putting an item in or turning it. */
    @Override
    public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player,
                                                          net.minecraft.world.InteractionHand hand) {
        // Always SUCCESS here, with player and hand ignored; Minecraft's frame places or turns the
        // item, and passes when frame and hand are both empty.
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    public ItemStack getItem() {
        return entityData.get(DATA_ITEM);
    }
}
