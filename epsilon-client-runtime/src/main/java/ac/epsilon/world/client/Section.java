/*
 * Wraps a vanilla chunk section so it can be compared by content: its block and biome cells, plus
 * four block counts that vanilla keeps private and that are read through VarHandles. The hash is
 * computed once, at construction. Mutable is a LevelChunkSection that serves every read from the
 * wrapped section's data until the first write, and from then on serves every call from a private
 * copy. snapshot turns that copy back into a Section, or returns the original when nothing
 * differs. Every copy goes through the static copy, which passes both containers of the new
 * section to Cells.detachSharedPalette.
 */
package ac.epsilon.world.client;

import ac.epsilon.world.World;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.material.FluidState;

/// A vanilla section compared by its cells and block counts.
final class Section implements World.Section {
    /**
     * These are resolved once, when the class is initialized, and Section reads all four through
     * them in its constructor.
     */
    private static final VarHandle BLOCK_COUNT;
    private static final VarHandle FLUID_COUNT;
    private static final VarHandle TICKING_BLOCK_COUNT;
    private static final VarHandle TICKING_FLUID_COUNT;

    // The block counts are private fields of LevelChunkSection
    static {
        try {
            // A private lookup is needed because the fields are private. If the module does not
            // open the package, or a field name or type does not match, a
            // ReflectiveOperationException is thrown and rethrown below, which leaves the class
            // unusable.
            MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(LevelChunkSection.class, MethodHandles.lookup());
            BLOCK_COUNT = lookup.findVarHandle(LevelChunkSection.class, "nonEmptyBlockCount", short.class);
            FLUID_COUNT = lookup.findVarHandle(LevelChunkSection.class, "fluidCount", short.class);
            TICKING_BLOCK_COUNT = lookup.findVarHandle(LevelChunkSection.class, "tickingBlockCount", short.class);
            TICKING_FLUID_COUNT = lookup.findVarHandle(LevelChunkSection.class, "tickingFluidCount", short.class);
        } catch (ReflectiveOperationException failure) {
            throw new ExceptionInInitializerError(failure);
        }
    }

    private final LevelChunkSection data;
    private final Cells blocks, biomes;
    private final short blockCount, fluidCount, tickingBlockCount, tickingFluidCount;
    /**
     * The counts and the hash are taken when the section is built, so equals and hashCode describe
     * the section as it was then.
     */
    private final int hash;

    Section(LevelChunkSection data) {
        this.data = data;
        blocks = new Cells(data.getStates());
        biomes = new Cells(data.getBiomes());
        // The cast gives the call to the signature-polymorphic get a short return type, which
        // matches the field's declared type.
        blockCount = (short) BLOCK_COUNT.get(data);
        fluidCount = (short) FLUID_COUNT.get(data);
        tickingBlockCount = (short) TICKING_BLOCK_COUNT.get(data);
        tickingFluidCount = (short) TICKING_FLUID_COUNT.get(data);

        // The parts are mixed in a fixed order with a multiplier of 31, and each short count is
        // sign-extended to int before it is added.
        int hash = 31 * blocks.hashCode() + biomes.hashCode();
        hash = 31 * hash + blockCount;
        hash = 31 * hash + fluidCount;
        hash = 31 * hash + tickingBlockCount;
        this.hash = 31 * hash + tickingFluidCount;
    }

    LevelChunkSection copy() {
        return copy(data);
    }

    boolean hasOnlyAir() {
        return data.hasOnlyAir();
    }

    boolean hasFluid() {
        return data.hasFluid();
    }

    BlockState blockState(int x, int y, int z) {
        // A section with only air answers with air's default state and does not read the block
        // container.
        return data.hasOnlyAir() ? Blocks.AIR.defaultBlockState() : data.getBlockState(x, y, z);
    }

    private static LevelChunkSection copy(LevelChunkSection data) {
        var copy = data.copy();
        Cells.detachSharedPalette(copy.getStates());
        Cells.detachSharedPalette(copy.getBiomes());
        return copy;
    }

    @Override
    public int state(int x, int y, int z) {
        // Cells are 16 wide on each axis and coordinates run from 0 to 15, giving indexes 0 to
        // 4095; for example x=3, y=2, z=1 gives 512+16+3=531.
        return blocks.get(y << 8 | z << 4 | x);
    }

    @Override
    public int biome(int x, int y, int z) {
        // Biome cells are 4 wide on each axis and coordinates run from 0 to 3; for example x=1,
        // y=2, z=3 gives 32+12+1=45.
        return biomes.get((y << 4) | (z << 2) | x);
    }

    @Override
    public boolean equals(Object other) {
        // The hash and the four counts are checked before the two cell comparisons, so most
        // unequal sections are rejected before any cells are compared.
        return this == other || other instanceof Section section
                && hash == section.hash
                && blockCount == section.blockCount && fluidCount == section.fluidCount
                && tickingBlockCount == section.tickingBlockCount && tickingFluidCount == section.tickingFluidCount
                && blocks.equals(section.blocks) && biomes.equals(section.biomes);
    }

    @Override
    public int hashCode() {
        return hash;
    }

    /// Shared section view that copies only when changed is demanded
    static final class Mutable extends LevelChunkSection {
        private final Section original;
        /**
         * This stays null until the first write and is never reset afterwards.
         */
        private LevelChunkSection changed;

        /// Reads the original section until the first edit
        Mutable(Section original) {
            // The super fields stay unset. Every overridden method goes through read or write, so
            // they are never used.
            super(null, null);
            this.original = original;
        }

        /// Current section without materializing an edit copy
        private LevelChunkSection read() {
            return changed == null ? original.data : changed;
        }

        private LevelChunkSection write() {
            // The first write copies the original's data, so the original Section is never
            // modified.
            if (changed == null) changed = original.copy();
            return changed;
        }

        /// Returns the original section when nothing was edited or the edits left it equal
        Section snapshot() {
            if (changed == null) return original;

            // The snapshot is built from another copy, so later edits to changed do not alter it.
            var snapshot = new Section(Section.copy(changed));
            // An edit that was undone gives back the same original object instead of an equal new
            // one.
            return snapshot.equals(original) ? original : snapshot;
        }

        @Override
        public BlockState getBlockState(int x, int y, int z) {
            return read().getBlockState(x, y, z);
        }

        @Override
        public FluidState getFluidState(int x, int y, int z) {
            return read().getFluidState(x, y, z);
        }

        @Override
        public boolean hasOnlyAir() {
            return read().hasOnlyAir();
        }

        @Override
        public boolean hasFluid() {
            return read().hasFluid();
        }

        @Override
        public boolean isRandomlyTicking() {
            return read().isRandomlyTicking();
        }

        @Override
        public boolean isRandomlyTickingBlocks() {
            return read().isRandomlyTickingBlocks();
        }

        @Override
        public boolean isRandomlyTickingFluids() {
            return read().isRandomlyTickingFluids();
        }

        @Override
        public boolean maybeHas(Predicate<BlockState> predicate) {
            return read().maybeHas(predicate);
        }

        @Override
        public Holder<Biome> getNoiseBiome(int x, int y, int z) {
            return read().getNoiseBiome(x, y, z);
        }

        @Override
        public int getSerializedSize() {
            return read().getSerializedSize();
        }

        @Override
        public void write(FriendlyByteBuf buffer) {
            read().write(buffer);
        }

        @Override
        public LevelChunkSection copy() {
            // Copying goes through read, so it does not force the edit copy into existence.
            return Section.copy(read());
        }

        @Override
        public BlockState setBlockState(int x, int y, int z, BlockState state) {
            return write().setBlockState(x, y, z, state);
        }

        @Override
        public BlockState setBlockState(int x, int y, int z, BlockState state, boolean checkThreading) {
            return write().setBlockState(x, y, z, state, checkThreading);
        }

        @Override
        public void recalcBlockCounts() {
            // The super constructor calls this before original is assigned
            if (original != null) write().recalcBlockCounts();
        }

        @Override
        public void read(FriendlyByteBuf buffer) {
            write().read(buffer);
        }

        @Override
        public void readBiomes(FriendlyByteBuf buffer) {
            write().readBiomes(buffer);
        }

        @Override
        public void fillBiomesFromNoise(BiomeResolver resolver, Climate.Sampler sampler, int x, int y, int z) {
            write().fillBiomesFromNoise(resolver, sampler, x, y, z);
        }

        @Override
        public PalettedContainer<BlockState> getStates() {
            // The caller receives the container itself and may modify it, so this goes through
            // write to keep the original data from being touched. getBiomes follows the same
            // reasoning.
            return write().getStates();
        }

        @Override
        public PalettedContainerRO<Holder<Biome>> getBiomes() {
            return write().getBiomes();
        }

        @Override
        public void acquire() {
            // acquire forces the copy, so a later release, which goes through read, reaches the
            // same section that was acquired.
            write().acquire();
        }

        @Override
        public void release() {
            read().release();
        }
    }
}
