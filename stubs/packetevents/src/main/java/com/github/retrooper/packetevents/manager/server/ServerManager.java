/* Stands in for PacketEvents (not its code): facts about the running server. */
package com.github.retrooper.packetevents.manager.server;

import org.bukkit.Bukkit;

/** The running server's version, read from Bukkit once. */
public final class ServerManager {

    private volatile ServerVersion version;

    public ServerVersion getVersion() {
        if (version == null) version = ServerVersion.of(Bukkit.getMinecraftVersion());
        return version;
    }
}
