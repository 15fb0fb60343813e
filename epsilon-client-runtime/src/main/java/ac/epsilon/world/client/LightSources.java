/*
 * Tracks sky-light sources for a chunk column rebuilt from saved sections, filling the inherited
 * per-column heightmap one column at a time. Each of the 256 entries is computed the first time
 * that column is updated or queried, and the initialized bit set records which columns are done.
 * getHighestLowestSourceY needs every column, so it forces all 256. fillFrom lets the superclass
 * fill everything at once and then marks every column as done.
 */
package ac.epsilon.world.client;

import ac.epsilon.world.World;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Arrays;

import net.minecraft.core.Direction;
import net.minecraft.util.BitStorage;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.lighting.ChunkSkyLightSources;
import net.minecraft.world.level.lighting.LightEngine;
import net.minecraft.world.phys.shapes.Shapes;

// Sky light sources whose per-column heightmap entries are computed lazily from the saved sections.
final class LightSources extends ChunkSkyLightSources {
    /**
     * Handle to the superclass's private heightmap storage, where initialize writes computed
     * entries.
     */
    private static final VarHandle HEIGHTMAP;

    static {
        try {
            MethodHandles.Lookup lookup =
                MethodHandles.privateLookupIn(ChunkSkyLightSources.class, MethodHandles.lookup());
            HEIGHTMAP = lookup.findVarHandle(ChunkSkyLightSources.class, "heightmap", BitStorage.class);
        } catch (ReflectiveOperationException failure) {
            throw new ExceptionInInitializerError(failure);
        }
    }

    private final World.Column original;
    private final int bottom;
    /**
     * Index of the topmost section holding any non-air block, or -1 if every section is air.
     * lowest starts its downward scan here.
     */
    private final int highestSection;
    // One bit per column (16 x 16) telling whether its heightmap entry has been computed.
    private final long[] initialized = new long[4];

    LightSources(LevelHeightAccessor level, World.Column original) {
        super(level);
        this.original = original;
        bottom = level.getMinY();

        // Trims all-air sections from the top. For example, with 24 sections of which the top 8
        // are air, highest ends at 15.
        int highest = original.sections().size() - 1;
        while (highest >= 0 && section(highest).hasOnlyAir()) highest--;
        highestSection = highest;
    }

    private Section section(int index) {
        return (Section) original.sections().get(index);
    }

    private void initialize(int index) {
        // The column index runs from 0 to 255. For example, index 100 uses word 1, bit 36, and
        // column x = 4, z = 6.
        long bit = 1L << (index & 63);
        if ((initialized[index >>> 6] & bit) != 0) return;

        int value = lowest(index & 15, index >>> 4);
        ((BitStorage) HEIGHTMAP.get(this)).set(index, value - (bottom - 1));
        initialized[index >>> 6] |= bit;
    }

    private int lowest(int x, int z) {
        // The scan begins with air above the topmost non-air section.
        BlockState above = Blocks.AIR.defaultBlockState();
        for (int index = highestSection; index >= 0; index--) {
            Section section = section(index);
            if (section.hasOnlyAir()) {
                // An all-air section resets the block above to air before the scan moves into the
                // next lower section.
                above = Blocks.AIR.defaultBlockState();
                continue;
            }
            for (int y = 15; y >= 0; y--) {
                BlockState below = section.blockState(x, y, z);
                // The scan stops at the first block that dampens light, or whose upward occlusion
                // face together with the downward face of the block above closes off the light.
                if (below.getLightDampening() != 0
                    || Shapes.faceShapeOccludes(
                        LightEngine.getOcclusionShape(above, Direction.DOWN),
                        LightEngine.getOcclusionShape(below, Direction.UP)
                    ))
                    return Math.max(((bottom >> 4) + index << 4) + y + 1, bottom - 1);
                above = below;
            }
        }

        // No blocking block in any section, so sky light reaches the bottom.
        return bottom - 1;
    }

    @Override
    public boolean update(BlockGetter level, int x, int y, int z) {
        // x + z * 16 matches the column layout that initialize decodes.
        initialize(x + z * 16);
        return super.update(level, x, y, z);
    }

    @Override
    public int getLowestSourceY(int x, int z) {
        initialize(x + z * 16);
        return super.getLowestSourceY(x, z);
    }

    @Override
    public int getHighestLowestSourceY() {
        for (int index = 0; index < 256; index++) initialize(index);
        return super.getHighestLowestSourceY();
    }

    @Override
    public void fillFrom(ChunkAccess chunk) {
        super.fillFrom(chunk);
        // The superclass has just filled every column, so marking all bits stops lazy
        // initialisation from overwriting those entries later.
        Arrays.fill(initialized, -1L);
    }
}
