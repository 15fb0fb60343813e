/* Stands in for Minecraft (not its code): a chunk's scheduled ticks; none on this client. */
package net.minecraft.world.ticks;

/** Scheduled ticks of a chunk. */
public class LevelChunkTicks<T> {
}
