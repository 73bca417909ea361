// Stand-in for the Bukkit API: a task that schedules itself.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {

    // Run every period ticks, the first time after delay ticks
    public BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        return ((TickScheduler) Bukkit.getScheduler()).schedule(plugin, this, delay, period);
    }

    // Run off the tick; the stand-in runs it at the next tick
    public BukkitTask runTaskAsynchronously(Plugin plugin) {
        return Bukkit.getScheduler().runTask(plugin, this);
    }
}
