/*
 * Answers block and fluid reads for one stored world column straight from its stored sections
 * until something needs a real LevelChunk. `mutable()` then builds one from mutable section copies
 * and the stored heightmaps, and from that point every read goes to it. The built chunk loads the
 * stored block entities lazily, on the first block-entity access or block write. It also records
 * whether any block was set. `save` writes the column back to the world only if the chunk was
 * built and its sections, heightmaps or block entities differ from the world's current column.
 */
package ac.epsilon.world.client;

import ac.epsilon.world.World;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.ticks.LevelChunkTicks;

/**
 * Lazy chunk overlay. Block and fluid samples answer directly from the stored column; a block-entity query or any
 * other use of {@link #mutable()} realizes the complete column as a real chunk.
 */
final class ChunkView extends BlockView.Column {
    private final WorldView level;
    private NativeChunk chunk;

    ChunkView(WorldView level, World.Column original) {
        super(level.state.world, original);
        this.level = level;
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }

    @Override
    public int getMinY() {
        return level.getMinY();
    }

    boolean hasFluid(int section) {
        // The section Y is converted to an index, and indices outside the stored section list
        // report no fluid. Once the chunk exists, its section is used so that edits are reflected.
        int index = level.getSectionIndexFromSectionY(section);
        if (index < 0 || index >= original.sections().size()) return false;
        return chunk == null ? ((Section) original.sections().get(index)).hasFluid()
                : chunk.getSections()[index].hasFluid();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // After realization, reads go to the chunk so they see blocks set on it, not the stale
        // stored column.
        return chunk == null ? super.getBlockState(pos) : chunk.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return chunk == null ? super.getFluidState(pos) : chunk.getFluidState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        // Any block-entity lookup realizes the whole column, since block entities only exist on
        // the real chunk.
        return mutable().getBlockEntity(pos);
    }

    LevelChunk mutable() {
        // This method is idempotent: after the first call every caller gets the same chunk
        // instance.
        if (chunk != null) return chunk;
        LevelChunkSection[] sections = original.sections().stream().map(section -> new Section.Mutable((Section) section))
                .toArray(LevelChunkSection[]::new);
        chunk = new NativeChunk(sections);

        // Copies the stored heightmap data directly instead of recomputing it.
        original.heights().forEach((type, data) -> chunk.setHeightmap(Heightmap.Types.values()[type], data.data()));
        return chunk;
    }

    /**
     * Every block-entity entry point, and `setBlockState`, calls `loadBlockEntities` before the
     * superclass method. This puts stored block entities in place before any read or change.
     * `save` reads `blockEntitiesLoaded` and `written`.
     */
    private final class NativeChunk extends LevelChunk {
        private boolean blockEntitiesLoaded;
        private boolean written;

        NativeChunk(LevelChunkSection[] sections) {
            super(ChunkView.this.level, new ChunkPos(ChunkView.this.original.x(), ChunkView.this.original.z()),
                    UpgradeData.EMPTY, new LevelChunkTicks(), new LevelChunkTicks(), 0L, sections, null, null);
            // The sky light sources are replaced with ones built from the stored column.
            skyLightSources = new LightSources(ChunkView.this.level, ChunkView.this.original);
        }

        private void loadBlockEntities() {
            if (blockEntitiesLoaded) return;
            // The flag is set before the loop because `getBlockEntity(pos, IMMEDIATE)` inside it
            // re-enters this method through the override. Without the early flag, that call would
            // recurse.
            blockEntitiesLoaded = true;
            ChunkView.this.original.blockEntities().forEach((key, data) -> {
                BlockPos pos = BlockPos.of(key);
                BlockEntity entity = getBlockEntity(pos, EntityCreationType.IMMEDIATE);
                // IMMEDIATE creates the block entity for the block at that position. A null
                // result, meaning the block has none, skips the stored entry. Otherwise the stored
                // bytes are loaded into it.
                if (entity != null) ChunkView.this.level.load(entity, data);
            });
        }

        @Override
        public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
            loadBlockEntities();
            // `written` is set on every call, even if the state does not change. That forces
            // `save` to rebuild the heightmaps.
            written = true;
            return super.setBlockState(pos, state, flags);
        }

        @Override
        public BlockEntity getBlockEntity(BlockPos pos, EntityCreationType creationType) {
            loadBlockEntities();
            return super.getBlockEntity(pos, creationType);
        }

        @Override
        public void addAndRegisterBlockEntity(BlockEntity entity) {
            loadBlockEntities();
            super.addAndRegisterBlockEntity(entity);
        }

        @Override
        public void setBlockEntity(BlockEntity entity) {
            loadBlockEntities();
            super.setBlockEntity(entity);
        }

        @Override
        public void removeBlockEntity(BlockPos pos) {
            loadBlockEntities();
            super.removeBlockEntity(pos);
        }

        @Override
        public Map<BlockPos, BlockEntity> getBlockEntities() {
            loadBlockEntities();
            return super.getBlockEntities();
        }

        @Override
        public Set<BlockPos> getBlockEntitiesPos() {
            loadBlockEntities();
            return super.getBlockEntitiesPos();
        }

        @Override
        public CompoundTag getBlockEntityNbtForSaving(BlockPos pos, HolderLookup.Provider registries) {
            loadBlockEntities();
            return super.getBlockEntityNbtForSaving(pos, registries);
        }

        @Override
        public void setBlockEntityNbt(CompoundTag tag) {
            loadBlockEntities();
            super.setBlockEntityNbt(tag);
        }

        @Override
        public CompoundTag getBlockEntityNbt(BlockPos pos) {
            loadBlockEntities();
            return super.getBlockEntityNbt(pos);
        }

        @Override
        public void clearAllBlockEntities() {
            loadBlockEntities();
            super.clearAllBlockEntities();
        }

        @Override
        public void registerAllBlockEntitiesAfterLevelLoad() {
            loadBlockEntities();
            super.registerAllBlockEntitiesAfterLevelLoad();
        }
    }

    void save() {
        // A column that was never realized cannot differ from its stored data, so there is nothing
        // to write.
        if (chunk == null) return;
        World.Column value = level.state.world.column(original.x(), original.z());
        List<World.Section> sections = new ArrayList<>();
        // The cast holds because `mutable()` builds every section as a `Section.Mutable`.
        for (LevelChunkSection section : chunk.getSections()) sections.add(((Section.Mutable) section).snapshot());
        // Heightmaps and block entities are only rebuilt when the chunk has written blocks or loaded them.
        Map<Integer, World.Heightmap> heights = chunk.written ? heightmaps() : value.heights();
        Map<Long, World.BlockData> blockEntities = chunk.blockEntitiesLoaded ? blockEntities() : original.blockEntities();
        // The comparison is against the world's current column, not `original`, so an unchanged
        // chunk leaves the world's column as it is.
        if (sections.equals(value.sections()) && heights.equals(value.heights())
                && blockEntities.equals(value.blockEntities())) return;
        level.state.world.replace(new World.Column(original.x(), original.z(), sections, heights, blockEntities));
    }

    private Map<Integer, World.Heightmap> heightmaps() {
        Map<Integer, World.Heightmap> heights = new HashMap<>();
        // Keys each heightmap by its type ordinal and stores its raw long data.
        chunk.getHeightmaps().forEach(entry -> heights.put(entry.getKey().ordinal(),
                new World.Heightmap(entry.getValue().getRawData())));
        return heights;
    }

    private Map<Long, World.BlockData> blockEntities() {
        Map<Long, World.BlockData> blockEntities = new HashMap<>();
        chunk.getBlockEntities().forEach((pos, entity) -> {
            // Each block entity is serialized to NBT in a heap buffer, and the bytes are copied
            // out. The result is keyed by packed position, together with the type's registry key.
            // `finally` releases the buffer even when serialization throws.
            FriendlyByteBuf out = new FriendlyByteBuf(Unpooled.buffer());
            try {
                out.writeNbt(entity.saveWithFullMetadata(level.registryAccess()));
                byte[] data = new byte[out.readableBytes()];
                out.readBytes(data);
                blockEntities.put(pos.asLong(),
                        new World.BlockData(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(entity.getType()).toString(), data));
            } finally {
                out.release();
            }
        });
        return blockEntities;
    }
}
