/* Stands in for Minecraft (not its code): the 48-bit linear congruential random generator. */
package net.minecraft.world.level.levelgen;

import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.util.RandomSource;

/** The classic 48-bit LCG (as java.util.Random), its seed held in an AtomicLong. */
public class LegacyRandomSource implements RandomSource {
    private static final long MULTIPLIER = 0x5DEECE66DL;
    private static final long MASK = (1L << 48) - 1;
    private final AtomicLong seed = new AtomicLong();

    public LegacyRandomSource(long seed) {
        setSeed(seed);
    }

    public void setSeed(long seed) {
        this.seed.set((seed ^ MULTIPLIER) & MASK);
    }

    private int next(int bits) {
        long next = seed.updateAndGet(value -> value * MULTIPLIER + 11L & MASK);
        return (int) (next >> 48 - bits);
    }

    public int nextInt(int bound) {
        // Nothing checks the bound: 0 returns 0 here, where Minecraft throws for any bound below
        // 1.
        if ((bound & -bound) == bound) return (int) ((long) bound * next(31) >> 31);
        int bits;
        int value;
        do {
            bits = next(31);
            value = bits % bound;
        } while (bits - value + (bound - 1) < 0);
        return value;
    }

    public float nextFloat() {
        return next(24) * 5.9604645E-8F;
    }

    public double nextDouble() {
        return (((long) next(26) << 27) + next(27)) * 1.110223E-16F;
    }
}
