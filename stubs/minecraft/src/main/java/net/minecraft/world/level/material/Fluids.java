/* Stands in for Minecraft (not its code): the built-in fluids. */
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;

/** No fluid, water and lava, each with a flowing variant. */
public final class Fluids {
    public static final Fluid EMPTY = BuiltInRegistries.register(BuiltInRegistries.FLUID, "empty", new Fluid("empty", false));
    public static final Fluid FLOWING_WATER =
            BuiltInRegistries.register(BuiltInRegistries.FLUID, "flowing_water", new Fluid("water", false));
    public static final Fluid WATER =
            BuiltInRegistries.register(BuiltInRegistries.FLUID, "water", new Fluid("water", true).withFlowing(FLOWING_WATER));
    public static final Fluid FLOWING_LAVA =
            BuiltInRegistries.register(BuiltInRegistries.FLUID, "flowing_lava", new Fluid("lava", false));
    public static final Fluid LAVA =
            BuiltInRegistries.register(BuiltInRegistries.FLUID, "lava", new Fluid("lava", true).withFlowing(FLOWING_LAVA));

    private Fluids() {
    }

    /** Loads this class, registering the fluids. */
    public static void bootstrap() {
    }
}
