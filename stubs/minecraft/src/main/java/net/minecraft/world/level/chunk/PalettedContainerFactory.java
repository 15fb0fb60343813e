/* Stands in for Minecraft (not its code): makes the block and biome containers of empty sections. */
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Strategies for the global block state ids and the biome ids of one registry set. */
public record PalettedContainerFactory(Strategy<BlockState> blockStatesStrategy, Strategy<Holder<Biome>> biomeStrategy,
                                       Holder<Biome> defaultBiome) {
    public static PalettedContainerFactory create(RegistryAccess registries) {
        Registry<Biome> biomes = registries.lookupOrThrow(Registries.BIOME);
        return new PalettedContainerFactory(Strategy.createForBlockStates(Block.BLOCK_STATE_REGISTRY),
                Strategy.createForBiomes(biomes.asHolderIdMap()), biomes.getOrThrow(Biomes.PLAINS));
    }

    public PalettedContainer<BlockState> createForBlockStates() {
        return new PalettedContainer<>(Blocks.AIR.defaultBlockState(), blockStatesStrategy);
    }

    public PalettedContainer<Holder<Biome>> createForBiomes() {
        return new PalettedContainer<>(defaultBiome, biomeStrategy);
    }
}
