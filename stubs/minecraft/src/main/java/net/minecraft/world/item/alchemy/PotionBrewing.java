/* Stands in for Minecraft (not its code): brewing recipes; this client knows none. */
package net.minecraft.world.item.alchemy;

import net.minecraft.world.flag.FeatureFlagSet;

/** Brewing recipes for the enabled features; empty here. */
public final class PotionBrewing {
    private PotionBrewing() {
    }

    public static PotionBrewing bootstrap(FeatureFlagSet features) {
        // Knows no recipes, unlike Minecraft's.
        return new PotionBrewing();
    }
}
