// Stand-in for the server API's scheduler, counted in server ticks; not the real API.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new CopyOnWriteArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private long currentTick;

    /**
     * The plugin argument is ignored by all four scheduling methods here, so a null or disabled
     * plugin still gets a task, whereas Bukkit's scheduler throws for both.
     */
    public BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskLater(plugin, task, 0L); }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(task, delay, 0L, false); }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(task, 0L, 0L, true); }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, delay, period, true);
    }

    /** Runs the tasks due at the next tick: synchronous ones on the calling server thread, asynchronous ones on the pool. */
    public void tick() {
        long now;
        synchronized (this) { now = ++currentTick; }
        for (BukkitTask task : tasks) {
            if (task.isCancelled()) tasks.remove(task);
            else if (task.nextTick <= now) run(task);
        }
    }

    private void run(BukkitTask task) {
        if (task.period > 0) task.nextTick += task.period;
        else tasks.remove(task);
        if (task.async) pool.execute(task.task);
        else try { task.task.run(); } catch (RuntimeException exception) { exception.printStackTrace(); }
    }

    public void shutdown() {
        tasks.clear();
        pool.shutdown();
    }

    private synchronized BukkitTask schedule(Runnable task, long delay, long period, boolean async) {
        BukkitTask scheduled = new BukkitTask(task, currentTick + Math.max(1L, delay), period, async);
        tasks.add(scheduled);
        return scheduled;
    }
}
