// Stand-in for Bukkit's BukkitScheduler: tasks on the server's one main thread, or off it; a tick is 50 ms.
package org.bukkit.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    public final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor();
    public final ScheduledExecutorService async = Executors.newSingleThreadScheduledExecutor();

    public void scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task, long delay) {
        main.schedule(task, delay * 50, TimeUnit.MILLISECONDS);
    }

    public void runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period) {
        async.scheduleAtFixedRate(task, delay * 50, period * 50, TimeUnit.MILLISECONDS);
    }
}
