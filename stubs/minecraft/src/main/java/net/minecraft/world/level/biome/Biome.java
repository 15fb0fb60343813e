/* Stands in for Minecraft (not its code): a data-driven biome. */
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;

import java.util.Map;

/** A biome as its data pack or the server defines it; the fields are kept as read. */
public record Biome(Map<String, Object> definition) {
    public static final Codec<Biome> CODEC = Codec.of((ops, biome) -> biome.definition,
            (ops, plain) -> new Biome(Codec.map(plain)));
}
