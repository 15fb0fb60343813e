/* Stands in for Minecraft (not its code): a source of random numbers. */
package net.minecraft.util;

/** Random numbers. */
public interface RandomSource {
    int nextInt(int bound);

    float nextFloat();

    double nextDouble();
}
