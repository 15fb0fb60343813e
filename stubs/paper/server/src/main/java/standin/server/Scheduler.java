/* Stands in for the Paper server (not Paper's code): runs tasks handed over from any thread on the main thread. */
package standin.server;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class Scheduler implements BukkitScheduler {

    private record Task(Plugin plugin, Runnable work, boolean[] cancelled) implements BukkitTask {
        @Override
        public void cancel() {
            cancelled[0] = true;
        }
    }

    private final Queue<Task> due = new ConcurrentLinkedQueue<>();

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        // Paper throws IllegalPluginAccessException here; this stub throws IllegalStateException.
        if (!plugin.isEnabled()) throw new IllegalStateException(plugin.getPluginMeta().getName() + " is disabled");
        Task scheduled = new Task(plugin, task, new boolean[1]);
        due.add(scheduled);
        return scheduled;
    }

    /** Runs, on the main thread, the tasks queued before this call; tasks they queue wait for the next tick. */
    void tick() {
        for (int count = due.size(); count > 0; count--) {
            Task task = due.poll();
            if (task.cancelled[0] || !task.plugin.isEnabled()) continue;
            try {
                task.work.run();
            } catch (RuntimeException failure) {
                Logger.getLogger(task.plugin.getPluginMeta().getName())
                        .log(Level.WARNING, "a scheduled task threw", failure);
            }
        }
    }
}
