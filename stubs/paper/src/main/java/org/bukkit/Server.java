/* Stands in for the Paper API (not Paper's code): only the members Epsilon and the stand-in server call. */
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.UUID;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    /** The online player of exactly that name, ignoring case, or null. */
    Player getPlayerExact(String name);

    Player getPlayer(UUID id);

    Collection<? extends Player> getOnlinePlayers();

    File getUpdateFolderFile();

    String getMinecraftVersion();
}
