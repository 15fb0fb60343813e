/* Stands in for Minecraft (not its code): keys of well-known biomes. */
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Biome keys. */
public abstract class Biomes {
    public static final ResourceKey<Biome> PLAINS = ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace("plains"));
}
