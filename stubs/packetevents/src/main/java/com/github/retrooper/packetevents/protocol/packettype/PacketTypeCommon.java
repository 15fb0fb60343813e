/* Stands in for PacketEvents (not its code): a packet type of some phase and direction. */
package com.github.retrooper.packetevents.protocol.packettype;

import com.github.retrooper.packetevents.protocol.player.ClientVersion;

/** A packet type; its name is the constant's name, e.g. "PLAYER_POSITION". */
public interface PacketTypeCommon {

    default String getName() {
        return ((Enum<?>) this).name();
    }

    /** The packet id in that client version, or -1 when the version has no such packet. */
    int getId(ClientVersion version);
}
