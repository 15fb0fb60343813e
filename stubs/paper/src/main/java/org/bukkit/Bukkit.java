/* Stands in for the Paper API (not Paper's code): only the members Epsilon and the stand-in server call. */
package org.bukkit;

import java.io.File;
import java.util.Collection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The running server, reached statically. */
public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /** Set once by the server as it starts. */
    public static void setServer(Server running) {
        if (server != null) throw new UnsupportedOperationException("the server is already set");
        server = running;
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static File getUpdateFolderFile() {
        return server.getUpdateFolderFile();
    }

    public static String getMinecraftVersion() {
        return server.getMinecraftVersion();
    }
}
