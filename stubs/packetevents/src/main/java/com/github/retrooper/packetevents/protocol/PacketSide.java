/* Stands in for PacketEvents (not its code): which end sends a packet. */
package com.github.retrooper.packetevents.protocol;

/** The sender of a packet: CLIENT for serverbound packets, SERVER for clientbound ones. */
public enum PacketSide {
    CLIENT, SERVER
}
