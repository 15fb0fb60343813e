/* Stands in for Minecraft (not its code): a chunk that is not loaded. */
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.ticks.LevelChunkTicks;

/** Void air everywhere, one biome, and no changes. */
public class EmptyLevelChunk extends LevelChunk {
    /**
     * Block entities still get stored through the inherited add, set and remove methods, whereas
     * Minecraft's empty chunk ignores them.
     */
    public EmptyLevelChunk(Level level, ChunkPos pos, Holder<Biome> biome) {
        super(level, pos, UpgradeData.EMPTY, new LevelChunkTicks<>(), new LevelChunkTicks<>(), 0L, sections(level, biome), null, null);
    }

    private static LevelChunkSection[] sections(Level level, Holder<Biome> biome) {
        PalettedContainerFactory factory = PalettedContainerFactory.create(level.registryAccess());
        LevelChunkSection[] sections = new LevelChunkSection[level.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection(factory.createForBlockStates(), new PalettedContainer<>(biome, factory.biomeStrategy()));
        }
        return sections;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return Blocks.VOID_AIR.defaultBlockState();
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return Fluids.EMPTY.defaultFluidState();
    }

    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        return null;
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos, EntityCreationType creationType) {
        return null;
    }
}
