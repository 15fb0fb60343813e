/* Stands in for Minecraft (not its code): the dragon's phase instances and current phase. */
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

/** One instance per phase, made on first use; the current phase starts as hovering. */
public class EnderDragonPhaseManager {
    private final EnderDragon dragon;
    private final DragonPhaseInstance[] phases = new DragonPhaseInstance[EnderDragonPhase.getCount()];
    private DragonPhaseInstance currentPhase;

    public EnderDragonPhaseManager(EnderDragon dragon) {
        this.dragon = dragon;
        currentPhase = getPhase(EnderDragonPhase.HOVERING);
    }

    public DragonPhaseInstance getCurrentPhase() {
        return currentPhase;
    }

    @SuppressWarnings("unchecked")
    public <T extends DragonPhaseInstance> T getPhase(EnderDragonPhase<T> phase) {
        int id = phase.getId();
        // Instances here only report their phase; Minecraft builds the phase's behaviour.
        if (phases[id] == null) phases[id] = () -> phase;
        return (T) phases[id];
    }
}
