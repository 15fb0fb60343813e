/* Stands in for Minecraft (not its code): chunk coordinates. */
package net.minecraft.world.level;

/** A chunk column's coordinates; packs into a long as x (low 32 bits) and z (high 32 bits). */
public class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public static long pack(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    public long pack() {
        return pack(x, z);
    }

    /** Inside the 30 million block world limit. */
    public static boolean isValid(int x, int z) {
        return Math.abs(x) <= 1875000 && Math.abs(z) <= 1875000;
    }

    public int getChessboardDistance(ChunkPos other) {
        return Math.max(Math.abs(x - other.x), Math.abs(z - other.z));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ChunkPos pos && pos.x == x && pos.z == z;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(pack());
    }

    @Override
    public String toString() {
        return "[" + x + ", " + z + "]";
    }
}
