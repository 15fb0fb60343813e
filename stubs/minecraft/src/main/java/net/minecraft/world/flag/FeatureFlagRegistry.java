/* Stands in for Minecraft (not its code): the known feature flags. */
package net.minecraft.world.flag;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.resources.Identifier;

/** Builds flag sets from names. */
public final class FeatureFlagRegistry {
    FeatureFlagRegistry() {
    }

    /**
     * Unknown names are kept; Minecraft drops them.
     */
    public FeatureFlagSet fromNames(Iterable<Identifier> names) {
        Set<Identifier> flags = new LinkedHashSet<>();
        names.forEach(flags::add);
        return new FeatureFlagSet(Set.copyOf(flags));
    }
}
