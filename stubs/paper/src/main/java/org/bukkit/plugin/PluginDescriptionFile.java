/* Stands in for the Paper API (not Paper's code): only the members Epsilon and the stand-in server call. */
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

/** A plugin's plugin.yml: name, version, main class, dependencies and commands. */
public final class PluginDescriptionFile implements PluginMeta {

    private final Map<String, Object> yaml;

    public PluginDescriptionFile(InputStream in) {
        Map<String, Object> read = new Yaml().load(in);
        // Paper also requires a version and throws InvalidDescriptionException; here a missing
        // version reads as "null".
        if (read == null || read.get("name") == null || read.get("main") == null)
            throw new IllegalArgumentException("plugin.yml needs name and main");
        yaml = read;
    }

    @Override
    public String getName() {
        return String.valueOf(yaml.get("name"));
    }

    @Override
    public String getVersion() {
        return String.valueOf(yaml.get("version"));
    }

    public String getMainClass() {
        return String.valueOf(yaml.get("main"));
    }

    /** Plugins that must be enabled first. */
    @SuppressWarnings("unchecked")
    public List<String> getDepend() {
        return (List<String>) yaml.getOrDefault("depend", List.of());
    }

    /** The names of the declared commands. */
    @SuppressWarnings("unchecked")
    public List<String> getCommands() {
        Object commands = yaml.get("commands");
        return commands instanceof Map<?, ?> map ? List.copyOf((java.util.Set<String>) map.keySet()) : List.of();
    }
}
