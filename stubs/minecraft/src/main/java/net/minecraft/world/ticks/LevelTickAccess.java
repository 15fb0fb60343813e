/* Stands in for Minecraft (not its code): scheduled block or fluid ticks. */
package net.minecraft.world.ticks;

/** Scheduled ticks of a level. */
public interface LevelTickAccess<T> {
    boolean hasScheduledTick(net.minecraft.core.BlockPos pos, T type);
}
