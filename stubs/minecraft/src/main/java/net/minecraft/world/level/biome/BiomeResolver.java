/* Stands in for Minecraft (not its code): picks the biome at quart coordinates. */
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

/** Biome at 4-block (quart) coordinates. */
@FunctionalInterface
public interface BiomeResolver {
    Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler);
}
