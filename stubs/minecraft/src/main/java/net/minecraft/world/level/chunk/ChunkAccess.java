/* Stands in for Minecraft (not its code): a chunk column's sections, heightmaps and block entities. */
package net.minecraft.world.level.chunk;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.ChunkSkyLightSources;

/** A chunk column. */
public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelChunkSection[] sections;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected final Map<BlockPos, CompoundTag> pendingBlockEntities = new HashMap<>();
    protected ChunkSkyLightSources skyLightSources;

    protected ChunkAccess(ChunkPos chunkPos, LevelHeightAccessor levelHeightAccessor, LevelChunkSection[] sections) {
        this.chunkPos = chunkPos;
        this.levelHeightAccessor = levelHeightAccessor;
        // The array is kept as given, so null entries stay null. Minecraft's chunk copies the
        // sections into its own array and fills any null slot with an empty section.
        this.sections = sections;
        this.skyLightSources = new ChunkSkyLightSources(levelHeightAccessor);
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public int getHeight() {
        return levelHeightAccessor.getHeight();
    }

    public int getMinY() {
        return levelHeightAccessor.getMinY();
    }

    /** Takes heightmap data as sent; data of the wrong length is recomputed from the blocks. */
    public void setHeightmap(Heightmap.Types type, long[] data) {
        heightmaps.computeIfAbsent(type, key -> new Heightmap(this, key)).setRawData(this, type, data);
    }

    public Collection<Map.Entry<Heightmap.Types, Heightmap>> getHeightmaps() {
        return heightmaps.entrySet();
    }
}
