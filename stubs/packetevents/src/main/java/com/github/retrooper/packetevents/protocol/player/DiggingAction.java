/* Stands in for PacketEvents (not its code): the player actions of the digging packet in wire order. */
package com.github.retrooper.packetevents.protocol.player;

/** A player action; its ordinal is the wire id. */
public enum DiggingAction {
    START_DIGGING, CANCELLED_DIGGING, FINISHED_DIGGING, DROP_ITEM_STACK, DROP_ITEM, RELEASE_USE_ITEM,
    SWAP_ITEM_WITH_OFFHAND, STAB
}
