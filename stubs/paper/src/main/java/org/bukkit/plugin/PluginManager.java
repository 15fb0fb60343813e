/* Stands in for the Paper API (not Paper's code): only the members Epsilon and the stand-in server call. */
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {

    /** Registers every {@code @EventHandler} method of the listener. */
    void registerEvents(Listener listener, Plugin plugin);

    /** The enabled or loaded plugin of that name, or null. */
    Plugin getPlugin(String name);

    /** Hands the event to each registered handler, by priority. */
    void callEvent(Event event);
}
