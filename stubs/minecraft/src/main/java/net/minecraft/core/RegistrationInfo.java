/* Stands in for Minecraft (not its code): where a registry entry came from. */
package net.minecraft.core;

import com.mojang.serialization.Lifecycle;

/** Origin of a registry entry; built-in entries share one value. */
public record RegistrationInfo(Lifecycle lifecycle) {
    /**
     * Minecraft's record also holds an optional known pack; this one does not.
     */
    public static final RegistrationInfo BUILT_IN = new RegistrationInfo(Lifecycle.stable());
}
