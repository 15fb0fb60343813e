/* Stands in for PacketEvents (not its code): the bees component. */
package com.github.retrooper.packetevents.protocol.component.builtin.item;

import java.util.List;
import lombok.Value;

/** The bees in a hive item. */
@Value
public class ItemBees {
    List<Bee> bees;

    /** A bee: its entity type id and data (NBT), and its ticks in the hive. */
    public record Bee(int entityType, Object data, int ticksInHive, int minTicksInHive) {
    }
}
