/* Stands in for Minecraft (not its code): a level's block and sky light. */
package net.minecraft.world.level.lighting;

import net.minecraft.world.level.chunk.LightChunkGetter;

/** Light of a level; light values are not propagated by this client. */
public class LevelLightEngine {
    private final LightChunkGetter chunks;
    private final boolean blockLight;
    private final boolean skyLight;

    public LevelLightEngine(LightChunkGetter chunks, boolean blockLight, boolean skyLight) {
        this.chunks = chunks;
        this.blockLight = blockLight;
        this.skyLight = skyLight;
    }
}
