/* Stands in for PacketEvents (not its code): the game difficulties in wire order. */
package com.github.retrooper.packetevents.protocol.world;

/** A difficulty; its ordinal is the wire id. */
public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD
}
