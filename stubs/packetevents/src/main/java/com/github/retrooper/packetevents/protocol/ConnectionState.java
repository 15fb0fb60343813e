/* Stands in for PacketEvents (not its code): the phases of a connection. */
package com.github.retrooper.packetevents.protocol;

/** The phases a connection passes through, each with its own packet ids. */
public enum ConnectionState {
    HANDSHAKING, STATUS, LOGIN, CONFIGURATION, PLAY
}
