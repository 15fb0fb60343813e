/* Stands in for Minecraft (not its code): the game's tick rate and freeze state. */
package net.minecraft.world;

/** Ticks per second, whether the game is frozen, and frozen ticks still to run. */
public class TickRateManager {
    protected float tickrate = 20.0F;
    protected long nanosecondsPerTick = 50_000_000L;
    protected int frozenTicksToRun;
    protected boolean runGameElements = true;
    protected boolean isFrozen;
}
