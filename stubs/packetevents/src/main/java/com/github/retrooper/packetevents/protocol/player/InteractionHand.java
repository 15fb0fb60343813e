/* Stands in for PacketEvents (not its code): the two hands in wire order. */
package com.github.retrooper.packetevents.protocol.player;

/** A hand; its ordinal is the wire id. */
public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
