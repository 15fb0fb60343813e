/* Stands in for Minecraft (not its code): a particle and its settings. */
package net.minecraft.core.particles;

/** A particle kind with its options. */
public interface ParticleOptions {
}
