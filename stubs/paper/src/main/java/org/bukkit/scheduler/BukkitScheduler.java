/* Stands in for the Paper API (not Paper's code): only the members Epsilon and the stand-in server call. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {

    /** Runs the task on the main thread at the next tick; callable from any thread. */
    BukkitTask runTask(Plugin plugin, Runnable task);
}
