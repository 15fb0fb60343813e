/* Stands in for PacketEvents (not its code): a position with a rotation. */
package com.github.retrooper.packetevents.protocol.world;

import lombok.Value;

/** A position and a rotation. */
@Value
public class Location {
    double x;
    double y;
    double z;
    float yaw;
    float pitch;
}
