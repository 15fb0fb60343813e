/* Stands in for Minecraft (not its code): a 16x16x16 section of a chunk. */
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * Block states and biomes of one section, with counts of non-air blocks, randomly ticking blocks,
 * fluids and randomly ticking fluids. Network form: the non-air count as a short, then the block
 * state container, then the biome container.
 */
public class LevelChunkSection {
    private short nonEmptyBlockCount;
    private short tickingBlockCount;
    private short tickingFluidCount;
    private short fluidCount;
    private PalettedContainer<BlockState> states;
    private PalettedContainerRO<Holder<Biome>> biomes;

    public LevelChunkSection(PalettedContainer<BlockState> states, PalettedContainerRO<Holder<Biome>> biomes) {
        this.states = states;
        this.biomes = biomes;
        recalcBlockCounts();
    }

    /** An empty (all air, default biome) section. */
    public LevelChunkSection(PalettedContainerFactory factory) {
        this(factory.createForBlockStates(), factory.createForBiomes());
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states.get(x, y, z);
    }

    public FluidState getFluidState(int x, int y, int z) {
        return getBlockState(x, y, z).getFluidState();
    }

    /**
     * Does nothing here, as does release; Minecraft's section locks its block state container's
     * threading check here.
     */
    public void acquire() {
    }

    public void release() {
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        return setBlockState(x, y, z, state, true);
    }

    /**
     * checkThreading is ignored and every write goes through getAndSet, whereas Minecraft skips
     * the threading check when it is false.
     */
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean checkThreading) {
        BlockState old = states.getAndSet(x, y, z, state);
        count(old, -1);
        count(state, 1);
        return old;
    }

    private void count(BlockState state, int delta) {
        FluidState fluid = state.getFluidState();
        if (!state.isAir()) {
            nonEmptyBlockCount += (short) delta;
            if (state.isRandomlyTicking()) tickingBlockCount += (short) delta;
        }
        if (!fluid.isEmpty()) {
            fluidCount += (short) delta;
            if (fluid.isRandomlyTicking()) tickingFluidCount += (short) delta;
        }
    }

    public boolean hasOnlyAir() {
        return nonEmptyBlockCount == 0;
    }

    public boolean hasFluid() {
        return fluidCount > 0;
    }

    public boolean isRandomlyTicking() {
        return isRandomlyTickingBlocks() || isRandomlyTickingFluids();
    }

    public boolean isRandomlyTickingBlocks() {
        return tickingBlockCount > 0;
    }

    public boolean isRandomlyTickingFluids() {
        return tickingFluidCount > 0;
    }

    public void recalcBlockCounts() {
        nonEmptyBlockCount = tickingBlockCount = tickingFluidCount = fluidCount = 0;
        if (states != null) states.getAll(state -> count(state, 1));
    }

    public PalettedContainer<BlockState> getStates() {
        return states;
    }

    public PalettedContainerRO<Holder<Biome>> getBiomes() {
        return biomes;
    }

    public void read(FriendlyByteBuf buffer) {
        buffer.readShort();
        states.read(buffer);
        readBiomes(buffer);
        recalcBlockCounts();
    }

    public void readBiomes(FriendlyByteBuf buffer) {
        PalettedContainer<Holder<Biome>> read = biomes.recreate();
        read.read(buffer);
        biomes = read;
    }

    public void write(FriendlyByteBuf buffer) {
        buffer.writeShort(nonEmptyBlockCount);
        states.write(buffer);
        biomes.write(buffer);
    }

    public int getSerializedSize() {
        return 2 + states.getSerializedSize() + biomes.getSerializedSize();
    }

    public boolean maybeHas(Predicate<BlockState> predicate) {
        return states.maybeHas(predicate);
    }

    public Holder<Biome> getNoiseBiome(int x, int y, int z) {
        return biomes.get(x, y, z);
    }

    /** Fills the 4x4x4 biome cells from the resolver, starting at the given quart coordinates. */
    public void fillBiomesFromNoise(BiomeResolver resolver, Climate.Sampler sampler, int x, int y, int z) {
        PalettedContainer<Holder<Biome>> filled = biomes.recreate();
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                for (int k = 0; k < 4; k++) filled.set(i, j, k, resolver.getNoiseBiome(x + i, y + j, z + k, sampler));
            }
        }
        biomes = filled;
    }

    public LevelChunkSection copy() {
        return new LevelChunkSection(states.copy(), biomes.copy());
    }
}
