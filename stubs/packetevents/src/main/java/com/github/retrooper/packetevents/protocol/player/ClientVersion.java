/* Stands in for PacketEvents (not its code): the client protocol versions this stand-in knows. */
package com.github.retrooper.packetevents.protocol.player;

/** A client's protocol version, as its handshake announces it. */
public enum ClientVersion {
    V_26_1(775), V_26_2(776);

    private final int protocolVersion;

    ClientVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    /** The version of that protocol number; an unknown number is treated as the newest version. */
    public static ClientVersion getById(int protocolVersion) {
        // An unknown protocol number, older ones too, gives the newest version in this stub;
        // PacketEvents answers with its lower- or higher-than-supported constants instead.
        for (ClientVersion version : values()) if (version.protocolVersion == protocolVersion) return version;
        return values()[values().length - 1];
    }
}
