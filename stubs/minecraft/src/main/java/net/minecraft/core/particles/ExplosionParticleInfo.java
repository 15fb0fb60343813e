/* Stands in for Minecraft (not its code): a particle an explosion may show. */
package net.minecraft.core.particles;

/** An explosion particle with its scaling and speed. */
public record ExplosionParticleInfo(ParticleOptions particle, float scaling, float speed) {
}
