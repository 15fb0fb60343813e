/* Stands in for Minecraft (not its code): the highest block of each column for one criterion. */
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/** Per column (x + z * 16): one above the highest matching block, minus the minimum Y. */
public class Heightmap {
    private final ChunkAccess chunk;
    private final Types type;
    private SimpleBitStorage data;

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
        this.data = new SimpleBitStorage(Mth.ceillog2(chunk.getHeight() + 1), 256);
    }

    public long[] getRawData() {
        return data.getRaw();
    }

    /** Uses the data if its length fits this chunk's height; otherwise recomputes every column. */
    public void setRawData(ChunkAccess chunk, Types type, long[] raw) {
        int bits = Mth.ceillog2(chunk.getHeight() + 1);
        if (raw.length == SimpleBitStorage.longsFor(bits, 256)) {
            data = new SimpleBitStorage(bits, 256, raw.clone());
        } else {
            // Recomputes from the chunk and type given at construction and ignores these
            // arguments; Minecraft uses the arguments here.
            for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) recompute(x, z);
        }
    }

    /** A block changed in the column (x, z local). */
    public boolean update(int x, int y, int z, BlockState state) {
        int before = data.get(x + z * 16);
        recompute(x, z);
        return data.get(x + z * 16) != before;
    }

    private void recompute(int x, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int top = chunk.getMinY() + chunk.getHeight() - 1;
        int height = 0;
        for (int y = top; y >= chunk.getMinY(); y--) {
            if (type.isOpaque().test(chunk.getBlockState(pos.set(x, y, z)))) {
                height = y + 1 - chunk.getMinY();
                break;
            }
        }
        data.set(x + z * 16, height);
    }

    /** Criteria in their network id order. */
    public enum Types {
        WORLD_SURFACE_WG(state -> !state.isAir()),
        WORLD_SURFACE(state -> !state.isAir()),
        OCEAN_FLOOR_WG(BlockState::blocksMotion),
        OCEAN_FLOOR(BlockState::blocksMotion),
        MOTION_BLOCKING(state -> state.blocksMotion() || !state.getFluidState().isEmpty()),
        /**
         * Leaves are not excluded here, unlike Minecraft, so this matches MOTION_BLOCKING.
         */
        MOTION_BLOCKING_NO_LEAVES(state -> state.blocksMotion() || !state.getFluidState().isEmpty());

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque) {
            this.isOpaque = isOpaque;
        }

        public Predicate<BlockState> isOpaque() {
            return isOpaque;
        }
    }
}
