/* Stands in for the Paper server (not Paper's code): loads plugins/*.jar by their plugin.yml, dependencies first. */
package standin.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Moves any update jars into the plugin folder, reads each jar's plugin.yml, orders the plugins so
 * each follows its depend entries, then loads and enables them in that order and disables them in
 * reverse; it also answers the console's command lookups.
 */
final class Plugins implements PluginManager {

    private static final Logger LOG = Logger.getLogger("Server");

    /** Loaded plugins by name, in enable order. */
    private final Map<String, JavaPlugin> loaded = new LinkedHashMap<>();

    /**
     * Moves each jar waiting in the update folder over the plugin jar of the same name, as a restart
     * does, then loads every plugin jar, each after the plugins it depends on.
     */
    void load(Server server, Path folder, Path updates) throws IOException {
        if (Files.isDirectory(updates)) {
            try (DirectoryStream<Path> waiting = Files.newDirectoryStream(updates, "*.jar")) {
                for (Path jar : waiting) {
                    Files.move(jar, folder.resolve(jar.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                    LOG.info("Updated " + jar.getFileName() + " from " + updates.getFileName());
                }
            }
        }
        Map<String, PluginDescriptionFile> described = new LinkedHashMap<>();
        Map<String, Path> jars = new LinkedHashMap<>();
        try (DirectoryStream<Path> found = Files.newDirectoryStream(folder, "*.jar")) {
            for (Path jar : found) {
                try (JarFile file = new JarFile(jar.toFile())) {
                    var entry = file.getEntry("plugin.yml");
                    if (entry == null) continue;
                    try (InputStream in = file.getInputStream(entry)) {
                        PluginDescriptionFile description = new PluginDescriptionFile(in);
                        // A second jar with the same plugin name silently replaces the first here,
                        // whereas Bukkit logs the name as ambiguous.
                        described.put(description.getName(), description);
                        jars.put(description.getName(), jar);
                    }
                } catch (IOException | RuntimeException unreadable) {
                    LOG.log(Level.SEVERE, "Could not load " + jar.getFileName(), unreadable);
                }
            }
        }
        List<String> order = new ArrayList<>();
        for (String name : described.keySet()) order(name, described, order, new ArrayList<>());
        for (String name : order) {
            PluginDescriptionFile description = described.get(name);
            Path jar = jars.get(name);
            try {
                var loader = new URLClassLoader(name, new URL[] {jar.toUri().toURL()}, Plugins.class.getClassLoader());
                var plugin = (JavaPlugin) loader.loadClass(description.getMainClass()).getConstructor().newInstance();
                plugin.init(server, description, folder.resolve(name).toFile(), jar.toFile());
                loaded.put(name, plugin);
            } catch (ReflectiveOperationException | ClassCastException failure) {
                LOG.log(Level.SEVERE, "Could not load " + jar.getFileName(), failure);
            }
        }
    }

    private static void order(String name, Map<String, PluginDescriptionFile> described, List<String> order,
                              List<String> visiting) {
        if (order.contains(name)) return;
        if (visiting.contains(name)) throw new IllegalStateException("circular plugin dependency at " + name);
        PluginDescriptionFile description = described.get(name);
        visiting.add(name);
        // Only depend entries set the load order in this stub; Bukkit also honours softdepend and
        // loadbefore.
        for (String dependency : description.getDepend()) {
            if (!described.containsKey(dependency)) {
                LOG.severe("Could not load " + name + ": it depends on " + dependency + ", which is missing");
                return;
            }
            order(dependency, described, order, visiting);
        }
        order.add(name);
    }

    /** Enables the loaded plugins in load order; one that throws is disabled again. */
    void enableAll() {
        for (JavaPlugin plugin : loaded.values()) {
            LOG.info("Enabling " + plugin.getPluginMeta().getName() + " v" + plugin.getPluginMeta().getVersion());
            try {
                plugin.setEnabled(true);
            } catch (RuntimeException | LinkageError failure) {
                LOG.log(Level.SEVERE, "Error enabling " + plugin.getPluginMeta().getName(), failure);
                disable(plugin);
            }
        }
    }

    /** Disables the plugins in reverse load order. */
    void disableAll() {
        List<JavaPlugin> reverse = new ArrayList<>(loaded.values());
        java.util.Collections.reverse(reverse);
        reverse.forEach(this::disable);
    }

    private void disable(JavaPlugin plugin) {
        if (!plugin.isEnabled()) return;
        LOG.info("Disabling " + plugin.getPluginMeta().getName());
        try {
            plugin.setEnabled(false);
        } catch (RuntimeException failure) {
            LOG.log(Level.SEVERE, "Error disabling " + plugin.getPluginMeta().getName(), failure);
        } finally {
            HandlerList.unregisterAll(plugin);
        }
    }

    /** The command of that name declared by an enabled plugin, or null. */
    PluginCommand command(String name) {
        for (JavaPlugin plugin : loaded.values()) {
            PluginCommand command = plugin.getCommand(name);
            if (command != null && plugin.isEnabled()) return command;
        }
        return null;
    }

    /** The names of the enabled plugins' commands that start with the prefix, space-separated. */
    String commands(String prefix) {
        return String.join(" ", loaded.values().stream().filter(JavaPlugin::isEnabled)
                .flatMap(plugin -> plugin.getDescription().getCommands().stream())
                .filter(name -> name.startsWith(prefix)).toList());
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        HandlerList.register(listener, plugin);
    }

    @Override
    public Plugin getPlugin(String name) {
        return loaded.get(name);
    }

    @Override
    public void callEvent(Event event) {
        HandlerList.call(event);
    }
}
