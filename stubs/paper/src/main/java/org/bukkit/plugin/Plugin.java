/* Stands in for the Paper API (not Paper's code): only the members Epsilon and the stand-in server call. */
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;

public interface Plugin {

    boolean isEnabled();

    Server getServer();

    Logger getLogger();

    File getDataFolder();

    PluginMeta getPluginMeta();
}
