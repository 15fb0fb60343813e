/* Stands in for Minecraft (not its code): whatever owns a set of holders (a registry). */
package net.minecraft.core;

/** Marks the owner of registry holders. */
public interface HolderOwner<T> {
}
