/* Stands in for Minecraft (not its code): the ender dragon. */
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager;
import net.minecraft.world.level.Level;

/** The dragon: its flight history, its current phase and its eight part hit boxes. */
public class EnderDragon extends Mob {
    private static final EntityDataAccessor<Integer> DATA_PHASE = SynchedEntityData.defineId(EnderDragon.class, EntityDataSerializers.INT);
    public final DragonFlightHistory flightHistory = new DragonFlightHistory();
    private final EnderDragonPart[] subEntities;
    private final EnderDragonPhaseManager phaseManager;

    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
        subEntities = new EnderDragonPart[] {new EnderDragonPart(this, "head", 1.0F, 1.0F),
                new EnderDragonPart(this, "neck", 3.0F, 3.0F), new EnderDragonPart(this, "body", 5.0F, 3.0F),
                new EnderDragonPart(this, "tail", 2.0F, 2.0F), new EnderDragonPart(this, "tail", 2.0F, 2.0F),
                new EnderDragonPart(this, "tail", 2.0F, 2.0F), new EnderDragonPart(this, "wing", 4.0F, 2.0F),
                new EnderDragonPart(this, "wing", 4.0F, 2.0F)};
        phaseManager = new EnderDragonPhaseManager(this);
        // Minecraft takes a fresh block of ids from its entity counter at this point, one for the
        // dragon plus one per part; this stub keeps the dragon's current id and only renumbers the
        // parts from it.
        setId(getId());
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_PHASE, 10);
    }

    /** Parts take the ids right after the dragon's. */
    @Override
    public void setId(int id) {
        super.setId(id);
        if (subEntities == null) return;
        for (int i = 0; i < subEntities.length; i++) subEntities[i].setId(id + i + 1);
    }

    public EnderDragonPart[] getSubEntities() {
        return subEntities;
    }

    public EnderDragonPhaseManager getPhaseManager() {
        return phaseManager;
    }
}
