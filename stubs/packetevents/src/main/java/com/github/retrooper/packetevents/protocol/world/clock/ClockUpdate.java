/* Stands in for PacketEvents (not its code): one clock's state in a time update. */
package com.github.retrooper.packetevents.protocol.world.clock;

import lombok.Value;

/** A clock's state: total ticks (VarLong), partial tick and rate (floats). */
@Value
public class ClockUpdate {
    long totalTicks;
    float partialTick;
    float rate;
}
