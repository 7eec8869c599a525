// Stand-in for the Bukkit API (not served here).
package org.bukkit.scheduler;

import java.util.concurrent.*;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final ScheduledExecutorService mainThread = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService asyncThreads = Executors.newScheduledThreadPool(2);

    public void runTask(JavaPlugin plugin, Runnable task) {
        mainThread.execute(task);
    }

    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
        asyncThreads.execute(task);
    }

    /**
     * The plugin is ignored and no BukkitTask is returned, so this timer can't be cancelled,
     * unlike in Bukkit.
     */
    public void runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period) {
        asyncThreads.scheduleAtFixedRate(task, delay * 50, period * 50, TimeUnit.MILLISECONDS);
    }

    public void shutdown(Runnable lastTask) throws Exception {
        mainThread.submit(lastTask).get();
        mainThread.shutdown();
        asyncThreads.shutdownNow();
    }
}
