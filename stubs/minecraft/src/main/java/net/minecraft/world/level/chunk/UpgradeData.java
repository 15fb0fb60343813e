/* Stands in for Minecraft (not its code): data for upgrading old chunks; none on a client. */
package net.minecraft.world.level.chunk;

/** Chunk upgrade data. */
public final class UpgradeData {
    public static final UpgradeData EMPTY = new UpgradeData();

    private UpgradeData() {
    }
}
