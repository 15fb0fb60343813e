/* Stands in for PacketEvents (not its code): a dimension type from the synced registry. */
package com.github.retrooper.packetevents.protocol.world.dimension;

import com.github.retrooper.packetevents.protocol.mapper.MappedEntry;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import java.util.Map;

/** A dimension type: its name and its vertical extent. */
public final class DimensionType extends MappedEntry {

    /** The vanilla extents, for entries sent without data (the client has them from a known pack). */
    private static final Map<String, int[]> VANILLA = Map.of("minecraft:overworld", new int[] {-64, 384},
        "minecraft:overworld_caves", new int[] {-64, 384}, "minecraft:the_nether", new int[] {0, 256},
        "minecraft:the_end", new int[] {0, 256});

    private final int minY;
    private final int height;

    public DimensionType(ResourceLocation name, int id, int minY, int height) {
        super(name, id);
        this.minY = minY;
        this.height = height;
    }

    /** From a registry element's NBT (min_y and height), or vanilla's values when it came without data. */
    public static DimensionType of(ResourceLocation name, int id, Object data) {
        if (data instanceof Map<?, ?> map) {
            return new DimensionType(name, id, ((Number) map.get("min_y")).intValue(), ((Number) map.get("height")).intValue());
        }
        int[] extent = VANILLA.getOrDefault(name.toString(), new int[] {0, 256});
        return new DimensionType(name, id, extent[0], extent[1]);
    }

    public int getMinY() {
        return minY;
    }

    public int getHeight() {
        return height;
    }
}
