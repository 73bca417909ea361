// Stand-in for the Bukkit API: runs tasks on the server's tick.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {

    // Run a task at the next tick
    BukkitTask runTask(Plugin plugin, Runnable task);

    // Cancel every task of a plug-in
    void cancelTasks(Plugin plugin);
}
