/* Stands in for Minecraft (not its code): how a paletted container of one kind chooses palettes. */
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.core.IdMap;
import net.minecraft.util.Mth;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Cell count and palette choice per bit width: 0 bits is a single value, up to the linear limit
 * a listed palette (block states use at least 4 bits), above it the global palette.
 */
public abstract class Strategy<T> {
    private final IdMap<T> globalMap;
    private final int sizeBits;
    private final int minLinearBits;
    private final int maxLinearBits;

    protected Strategy(IdMap<T> globalMap, int sizeBits, int minLinearBits, int maxLinearBits) {
        this.globalMap = globalMap;
        this.sizeBits = sizeBits;
        this.minLinearBits = minLinearBits;
        this.maxLinearBits = maxLinearBits;
    }

    /** 16^3 block states; 4 to 8 bit listed palettes. */
    public static Strategy<BlockState> createForBlockStates(IdMap<BlockState> states) {
        return new Strategy<>(states, 4, 4, 8) {
        };
    }

    /** 4^3 biomes; 1 to 3 bit listed palettes. */
    public static Strategy<Holder<Biome>> createForBiomes(IdMap<Holder<Biome>> biomes) {
        return new Strategy<>(biomes, 2, 1, 3) {
        };
    }

    public IdMap<T> globalMap() {
        return globalMap;
    }

    public int entryCount() {
        return 1 << sizeBits * 3;
    }

    public int getIndex(int x, int y, int z) {
        return (y << sizeBits | z) << sizeBits | x;
    }

    public int globalBits() {
        return Math.max(Mth.ceillog2(globalMap.size()), maxLinearBits + 1);
    }

    /** The storage width used for a wanted width. */
    int storageBits(int bits) {
        if (bits == 0) return 0;
        return bits <= maxLinearBits ? Math.max(bits, minLinearBits) : Math.max(bits, Mth.ceillog2(globalMap.size()));
    }

    Palette<T> createPalette(int bits, T value) {
        if (bits == 0) return new SingleValuePalette<>(globalMap, value);
        return bits <= maxLinearBits ? new LinearPalette<>(globalMap, bits) : new GlobalPalette<>(globalMap);
    }
}
