/* Stands in for Minecraft (not its code): feature flags. */
package net.minecraft.world.flag;

/** The feature flag registry. */
public final class FeatureFlags {
    public static final FeatureFlagRegistry REGISTRY = new FeatureFlagRegistry();

    private FeatureFlags() {
    }
}
