/* Stands in for Minecraft (not its code): where a level gets its chunks. */
package net.minecraft.world.level.chunk;

import java.util.function.BooleanSupplier;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;

/** Loaded chunks of a level. */
public abstract class ChunkSource implements LightChunkGetter {
    public abstract ChunkAccess getChunk(int chunkX, int chunkZ, ChunkStatus status, boolean required);

    public abstract void tick(BooleanSupplier hasTimeLeft, boolean tickChunks);

    public abstract String gatherStats();

    public abstract int getLoadedChunksCount();

    public abstract LevelLightEngine getLightEngine();

    @Override
    public BlockGetter getChunkForLighting(int chunkX, int chunkZ) {
        return getChunk(chunkX, chunkZ, ChunkStatus.EMPTY, false);
    }
}
