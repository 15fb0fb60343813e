/* Stands in for Minecraft (not its code): gives the light engine chunks. */
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;

/** Chunks and level for lighting. */
public interface LightChunkGetter {
    BlockGetter getLevel();

    /**
     * Abstract in Minecraft.
     */
    default BlockGetter getChunkForLighting(int chunkX, int chunkZ) {
        return null;
    }
}
