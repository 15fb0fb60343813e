/* Stands in for the Paper API (not Paper's code): only the members Epsilon and the stand-in server call. */
package io.papermc.paper.plugin.configuration;

/** What a plugin's plugin.yml declares. */
public interface PluginMeta {

    String getName();

    String getVersion();
}
