/* Stands in for the Paper API (not Paper's code): only the members Epsilon and the stand-in server call. */
package org.bukkit.scheduler;

public interface BukkitTask {

    void cancel();
}
