/* Stands in for Minecraft (not its code): the server's built-in packs. */
package net.minecraft.server.packs.repository;

import net.minecraft.server.packs.VanillaPackResources;

/** Built-in packs. */
public final class ServerPacksSource {
    private ServerPacksSource() {
    }

    public static VanillaPackResources createVanillaPackSource() {
        return new VanillaPackResources();
    }
}
