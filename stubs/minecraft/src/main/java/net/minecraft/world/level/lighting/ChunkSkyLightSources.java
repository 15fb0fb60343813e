/* Stands in for Minecraft (not its code): where sky light starts in each column of a chunk. */
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.BitStorage;
import net.minecraft.util.Mth;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.phys.shapes.Shapes;

/**
 * Per column (x + z * 16), the lowest Y full sky light reaches: one above the highest block that
 * dampens light or closes the face toward the block above it (minimum Y - 1 if none). Stored
 * relative to minimum Y - 1.
 */
public class ChunkSkyLightSources {
    private final BitStorage heightmap;
    private final int minY;
    private final int maxY;

    public ChunkSkyLightSources(LevelHeightAccessor level) {
        minY = level.getMinY() - 1;
        maxY = level.getMinY() + level.getHeight() - 1;
        heightmap = new SimpleBitStorage(Mth.ceillog2(maxY - minY + 2), 256);
    }

    public void fillFrom(ChunkAccess chunk) {
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) heightmap.set(x + z * 16, find(chunk, x, z) - minY);
    }

    /** A block changed at (x, y, z) (x, z local); true if the column's source moved. */
    public boolean update(BlockGetter level, int x, int y, int z) {
        int before = heightmap.get(x + z * 16);
        heightmap.set(x + z * 16, find(level, x, z) - minY);
        return heightmap.get(x + z * 16) != before;
    }

    private int find(BlockGetter level, int x, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockState above = Blocks.AIR.defaultBlockState();
        for (int y = maxY; y > minY; y--) {
            BlockState below = level.getBlockState(pos.set(x, y, z));
            if (below.getLightDampening() != 0 || Shapes.faceShapeOccludes(LightEngine.getOcclusionShape(above, Direction.DOWN),
                    LightEngine.getOcclusionShape(below, Direction.UP))) {
                return y + 1;
            }
            above = below;
        }
        return minY;
    }

    public int getLowestSourceY(int x, int z) {
        // A column with no blocker gives min Y - 1 here; Minecraft returns Integer.MIN_VALUE.
        return heightmap.get(x + z * 16) + minY;
    }

    public int getHighestLowestSourceY() {
        int highest = Integer.MIN_VALUE;
        for (int i = 0; i < 256; i++) highest = Math.max(highest, heightmap.get(i));
        // Likewise min Y - 1 rather than Integer.MIN_VALUE when every column is open.
        return highest + minY;
    }
}
