/* Stands in for Minecraft (not its code): an entity with its own inventory screen (mounts). */
package net.minecraft.world.entity;

/** Opens its own inventory screen. */
public interface HasCustomInventoryScreen {
}
