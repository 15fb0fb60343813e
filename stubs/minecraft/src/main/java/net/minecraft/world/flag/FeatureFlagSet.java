/* Stands in for Minecraft (not its code): a set of enabled feature flags. */
package net.minecraft.world.flag;

import java.util.Set;

import net.minecraft.resources.Identifier;

/** Enabled features by name. */
public record FeatureFlagSet(Set<Identifier> flags) {
}
