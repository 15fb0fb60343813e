/* Stands in for PacketEvents (not its code): the six block faces in wire order. */
package com.github.retrooper.packetevents.protocol.world;

/** A block face; its ordinal is the wire id. */
public enum BlockFace {
    DOWN, UP, NORTH, SOUTH, WEST, EAST;

    /** The face of that id, or null for an id outside the six faces. */
    public static BlockFace getBlockFaceByValue(int id) {
        return id >= 0 && id < values().length ? values()[id] : null;
    }
}
