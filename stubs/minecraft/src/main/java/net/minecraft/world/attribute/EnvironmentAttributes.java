/* Stands in for Minecraft (not its code): known environment attributes. */
package net.minecraft.world.attribute;

import com.mojang.serialization.Codec;

/** Environment attributes. */
public final class EnvironmentAttributes {
    public static final EnvironmentAttribute<Boolean> FAST_LAVA =
            new EnvironmentAttribute<>("minecraft:gameplay/fast_lava", false, value -> Codec.BOOL.read(null, value));

    private EnvironmentAttributes() {
    }
}
