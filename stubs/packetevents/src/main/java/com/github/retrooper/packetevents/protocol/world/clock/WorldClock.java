/* Stands in for PacketEvents (not its code): a world clock. */
package com.github.retrooper.packetevents.protocol.world.clock;

import com.github.retrooper.packetevents.protocol.mapper.MappedEntry;
import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.util.mappings.IRegistry;
import com.github.retrooper.packetevents.util.mappings.SimpleRegistry;

/** A world clock, an entry of the synced world_clock registry. */
public final class WorldClock extends MappedEntry {

    /** Vanilla's clocks, used when a server synchronised none. */
    public static final IRegistry<WorldClock> VANILLA = SimpleRegistry.of("world_clock",
        SimpleRegistry.words("overworld the_end"), WorldClock::new);

    public WorldClock(ResourceLocation name, int id) {
        super(name, id);
    }
}
