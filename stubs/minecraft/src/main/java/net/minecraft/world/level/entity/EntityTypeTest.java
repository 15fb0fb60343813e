/* Stands in for Minecraft (not its code): a test and cast of entities to a type. */
package net.minecraft.world.level.entity;

/** Casts a base value to the tested type, or gives null. */
public interface EntityTypeTest<B, T extends B> {
    T tryCast(B value);
}
