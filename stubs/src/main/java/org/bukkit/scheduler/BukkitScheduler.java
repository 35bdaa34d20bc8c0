// Stand-in for the server API's org.bukkit.scheduler.BukkitScheduler: runs a task after a delay
// counted in ticks (20 a second) on the server's thread.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public interface BukkitScheduler {
    void runTaskLater(JavaPlugin plugin, Runnable task, long delayTicks);
}
