/* Stands in for PacketEvents (not its code): the server versions this stand-in knows, oldest first. */
package com.github.retrooper.packetevents.manager.server;

import com.github.retrooper.packetevents.protocol.player.ClientVersion;

/** A server release and its protocol number; declared oldest first. */
public enum ServerVersion {
    V_26_1("26.1", 775), V_26_2("26.2", 776);

    private final String release;
    private final int protocolVersion;

    ServerVersion(String release, int protocolVersion) {
        this.release = release;
        this.protocolVersion = protocolVersion;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public ClientVersion toClientVersion() {
        return ClientVersion.valueOf(name());
    }

    public boolean isOlderThan(ServerVersion other) {
        return ordinal() < other.ordinal();
    }

    /** The version of a Minecraft release name such as "26.1.2". */
    public static ServerVersion of(String minecraftVersion) {
        for (ServerVersion version : values()) {
            if (minecraftVersion.equals(version.release) || minecraftVersion.startsWith(version.release + ".")) {
                return version;
            }
        }
        throw new IllegalArgumentException("unknown Minecraft version " + minecraftVersion);
    }
}
