/* Stands in for Minecraft (not its code): the strider. */
package net.minecraft.world.entity.monster;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ItemBasedSteering;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** A mount steered with an item on a stick, which can boost. */
public class Strider extends Mob {
    private static final EntityDataAccessor<Boolean> DATA_BABY_ID = SynchedEntityData.defineId(Strider.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_BOOST_TIME = SynchedEntityData.defineId(Strider.class, EntityDataSerializers.INT);
    private final ItemBasedSteering steering = new ItemBasedSteering();

    public Strider(EntityType<? extends Strider> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_BABY_ID, false).define(DATA_BOOST_TIME, 0);
    }

    @Override
    public boolean isBaby() {
        return entityData.get(DATA_BABY_ID);
    }
}
