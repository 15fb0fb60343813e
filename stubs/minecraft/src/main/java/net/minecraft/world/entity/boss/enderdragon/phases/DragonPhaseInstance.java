/* Stands in for Minecraft (not its code): the dragon's behaviour in one phase. */
package net.minecraft.world.entity.boss.enderdragon.phases;

/** A phase's state. */
public interface DragonPhaseInstance {
    EnderDragonPhase<? extends DragonPhaseInstance> getPhase();
}
