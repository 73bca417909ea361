// Stand-in for the Minecraft server's scheduler: every task runs on the server's one tick thread.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;

public class TickScheduler implements BukkitScheduler {

    private final List<BukkitTask> tasks = new CopyOnWriteArrayList<>();
    private volatile long tick;

    // Run a task after delay ticks, then every period ticks when period is above 0
    BukkitTask schedule(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(plugin, task, tick + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 1, 0);
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        tasks.stream().filter(task -> task.plugin == plugin).forEach(BukkitTask::cancel);
    }

    // Advance one tick and run the tasks due, in the order they were scheduled
    public void tick() {
        tick++;
        for (BukkitTask task : tasks) {
            if (!task.isCancelled() && task.nextTick <= tick) {
                try {
                    task.task.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                task.nextTick += task.period;
            }
            if (task.isCancelled() || task.period <= 0 && task.nextTick <= tick) {
                tasks.remove(task);
            }
        }
    }
}
