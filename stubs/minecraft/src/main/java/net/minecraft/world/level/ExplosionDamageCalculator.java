/* Stands in for Minecraft (not its code): how an explosion damages blocks and entities. */
package net.minecraft.world.level;

/** Explosion rules; explosions are not simulated by this client. */
public class ExplosionDamageCalculator {
}
