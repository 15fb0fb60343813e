/* Stands in for Minecraft (not its code): how far a chunk has been generated. */
package net.minecraft.world.level.chunk.status;

/** Chunk generation stages; a client only has empty and full chunks. */
public final class ChunkStatus {
    /**
     * Minecraft defines more stages.
     */
    public static final ChunkStatus EMPTY = new ChunkStatus("empty");
    public static final ChunkStatus FULL = new ChunkStatus("full");
    private final String name;

    private ChunkStatus(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
