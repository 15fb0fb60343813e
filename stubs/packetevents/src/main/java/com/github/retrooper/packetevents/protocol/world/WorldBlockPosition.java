/* Stands in for PacketEvents (not its code): a block position in a named world. */
package com.github.retrooper.packetevents.protocol.world;

import com.github.retrooper.packetevents.resources.ResourceLocation;
import com.github.retrooper.packetevents.util.Vector3i;

/** A block position in a dimension, e.g. the last death location. */
public record WorldBlockPosition(ResourceLocation world, Vector3i position) {
}
