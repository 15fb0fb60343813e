/* Stands in for the Paper API (not Paper's code): only the members Epsilon and the stand-in server call. */
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** A plugin loaded from a jar; the server fills in its surroundings with {@link #init} before enabling it. */
public abstract class JavaPlugin implements Plugin {

    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private File file;
    private Logger logger;
    private FileConfiguration config;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private boolean enabled;

    /** Called once by the server, right after the plugin is constructed. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, File file) {
        if (this.server != null) throw new IllegalStateException("already initialized");
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
        this.logger = Logger.getLogger(description.getName());
        for (String name : description.getCommands()) commands.put(name, new PluginCommand(name, this));
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Enables or disables the plugin, calling onEnable or onDisable on a change. */
    public final void setEnabled(boolean enable) {
        if (enabled == enable) return;
        enabled = enable;
        if (enable) onEnable();
        else onDisable();
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    /** The plugin's jar. */
    protected final File getFile() {
        return file;
    }

    @Override
    public final PluginMeta getPluginMeta() {
        return description;
    }

    public final PluginDescriptionFile getDescription() {
        return description;
    }

    /** The command of that name from plugin.yml, or null. */
    public final PluginCommand getCommand(String name) {
        // This lookup is case-sensitive, unlike Paper, which lowercases the name first.
        return commands.get(name);
    }

    /** Writes the bundled config.yml into the data folder unless one is there. */
    public void saveDefaultConfig() {
        Path target = dataFolder.toPath().resolve("config.yml");
        if (Files.exists(target)) return;
        try (InputStream bundled = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            if (bundled == null) throw new IllegalArgumentException("the plugin jar holds no config.yml");
            Files.createDirectories(target.getParent());
            Files.copy(bundled, target);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
        config = null;
    }

    /** The settings in the data folder's config.yml, read on first use. */
    public FileConfiguration getConfig() {
        if (config == null) {
            try {
                // Paper does not throw from getConfig; it logs a read failure and takes the jar's
                // config.yml as defaults.
                config = FileConfiguration.load(dataFolder.toPath().resolve("config.yml"));
            } catch (IOException failure) {
                throw new UncheckedIOException(failure);
            }
        }
        return config;
    }
}
