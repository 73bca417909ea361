// Stand-in for the Bukkit API: a task on the server's tick.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public class BukkitTask {

    final Plugin plugin;
    final Runnable task;
    final long period;
    long nextTick;
    private volatile boolean cancelled;

    BukkitTask(Plugin plugin, Runnable task, long nextTick, long period) {
        this.plugin = plugin;
        this.task = task;
        this.nextTick = nextTick;
        this.period = period;
    }

    // Whether the task was cancelled
    public boolean isCancelled() {
        return cancelled;
    }

    // Run the task no more
    public void cancel() {
        cancelled = true;
    }
}
