/* Stands in for Minecraft (not its code): the contents of a map; never loaded on this client. */
package net.minecraft.world.level.saveddata.maps;

/** Map contents; this client holds none. */
public final class MapItemSavedData {
    private MapItemSavedData() {
    }
}
