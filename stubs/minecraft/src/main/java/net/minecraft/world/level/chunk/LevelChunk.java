/* Stands in for Minecraft (not its code): a loaded chunk of a level. */
package net.minecraft.world.level.chunk;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.ticks.LevelChunkTicks;

/**
 * Blocks of a level chunk. Setting a block updates the section, heightmaps and sky light sources
 * and drops a block entity the new block cannot keep. Block entities arrive as NBT and become
 * objects when first asked for.
 */
public class LevelChunk extends ChunkAccess {
    private final Level level;

    /**
     * upgradeData, ticks, inhabitedTime, postLoad and blendingData are dropped here; Minecraft's
     * chunk keeps them.
     */
    public LevelChunk(Level level, ChunkPos pos, UpgradeData upgradeData, LevelChunkTicks<Block> blockTicks,
                      LevelChunkTicks<net.minecraft.world.level.material.Fluid> fluidTicks, long inhabitedTime,
                      LevelChunkSection[] sections, PostLoadProcessor postLoad, Object blendingData) {
        super(pos, level, sections != null ? sections : new LevelChunkSection[level.getSectionsCount()]);
        this.level = level;
    }

    private LevelChunkSection section(int y) {
        int index = getSectionIndex(y);
        return index >= 0 && index < sections.length ? sections[index] : null;
    }

    public BlockState getBlockState(BlockPos pos) {
        LevelChunkSection section = section(pos.getY());
        return section == null || section.hasOnlyAir() ? Blocks.AIR.defaultBlockState()
                : section.getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** The replaced state, or null when nothing changed. */
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored here, unlike Minecraft, which reads them.
        LevelChunkSection section = section(pos.getY());
        if (section == null) return null;
        int x = pos.getX() & 15, y = pos.getY() & 15, z = pos.getZ() & 15;
        BlockState old = section.setBlockState(x, y, z, state);
        if (old == state) return null;
        heightmaps.values().forEach(heightmap -> heightmap.update(pos.getX() & 15, pos.getY(), pos.getZ() & 15, state));
        skyLightSources.update(this, x, pos.getY(), z);
        if (old.getBlock() != state.getBlock() && old.hasBlockEntity()) removeBlockEntity(pos);
        return old;
    }

    /** Reads every section's biomes, bottom to top. */
    public void replaceBiomes(net.minecraft.network.FriendlyByteBuf buffer) {
        for (LevelChunkSection section : sections) section.readBiomes(buffer);
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return getBlockEntity(pos, EntityCreationType.CHECK);
    }

    /** The block entity at the position, made from pending NBT or (IMMEDIATE) from its block. */
    public BlockEntity getBlockEntity(BlockPos pos, EntityCreationType creationType) {
        BlockEntity entity = blockEntities.get(pos);
        if (entity != null) return entity;
        CompoundTag pending = pendingBlockEntities.remove(pos);
        BlockState state = getBlockState(pos);
        if (pending != null || creationType == EntityCreationType.IMMEDIATE) {
            entity = BlockEntity.create(pos, state, pending, level.registryAccess());
            if (entity != null) addAndRegisterBlockEntity(entity);
        }
        return entity;
    }

    /**
     * Unlike Minecraft, no ticker or game event listener is registered.
     */
    public void addAndRegisterBlockEntity(BlockEntity entity) {
        setBlockEntity(entity);
    }

    public void setBlockEntity(BlockEntity entity) {
        entity.setLevel(level);
        blockEntities.put(entity.getBlockPos().immutable(), entity);
    }

    /**
     * Unlike Minecraft, the removed entity is not marked removed.
     */
    public void removeBlockEntity(BlockPos pos) {
        blockEntities.remove(pos);
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    public Set<BlockPos> getBlockEntitiesPos() {
        Set<BlockPos> positions = new HashSet<>(pendingBlockEntities.keySet());
        positions.addAll(blockEntities.keySet());
        return positions;
    }

    public CompoundTag getBlockEntityNbtForSaving(BlockPos pos, HolderLookup.Provider registries) {
        BlockEntity entity = blockEntities.get(pos);
        return entity != null ? entity.saveWithFullMetadata(registries) : pendingBlockEntities.get(pos);
    }

    public void setBlockEntityNbt(CompoundTag tag) {
        pendingBlockEntities.put(BlockEntity.getPosFromTag(tag), tag);
    }

    public CompoundTag getBlockEntityNbt(BlockPos pos) {
        return pendingBlockEntities.get(pos);
    }

    /**
     * Entities are only dropped, not marked removed as in Minecraft.
     */
    public void clearAllBlockEntities() {
        blockEntities.clear();
    }

    /** Ticking registration happens on the server; nothing to do here. */
    public void registerAllBlockEntitiesAfterLevelLoad() {
    }

    /** When a block entity is made on demand. */
    public enum EntityCreationType { IMMEDIATE, QUEUED, CHECK }

    /** Work to run once a chunk is loaded. */
    @FunctionalInterface
    public interface PostLoadProcessor {
        void run(LevelChunk chunk);
    }
}
