/* Stands in for Minecraft (not its code): climate parameters that choose biomes. */
package net.minecraft.world.level.biome;

/** Climate sampling; world generation is not part of this client. */
public class Climate {
    /** A climate sampler. */
    public record Sampler() {
    }
}
