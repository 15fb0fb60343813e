/* Stands in for Minecraft (not its code): the time of the level's clocks. */
package net.minecraft.world.clock;

import net.minecraft.core.Holder;

/** Ticks counted by a clock. */
@FunctionalInterface
public interface ClockManager {
    long getTotalTicks(Holder<?> clock);
}
