// Stand-in server: the scheduler; time passes only in ticks that the console runs.
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandInScheduler implements BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long now;

    private final class Task implements BukkitTask {
        private final Runnable body;
        private final long period;
        private long due;
        private boolean cancelled;

        Task(Runnable body, long delay, long period) {
            this.body = body;
            this.period = period;
            this.due = now + Math.max(1, delay);
        }

        @Override public void cancel() { cancelled = true; }
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(task, 1, 0); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(task, delay, 0); }
    /**
     * A negative period repeats every tick here; Bukkit runs such a task only once.
     */
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(task, delay, Math.max(1, period)); }

    private BukkitTask schedule(Runnable body, long delay, long period) {
        Task task = new Task(body, delay, period);
        tasks.add(task);
        return task;
    }

    /** Tasks that are neither cancelled nor done. */
    int pending() {
        return (int) tasks.stream().filter(task -> !task.cancelled).count();
    }

    /** Runs n ticks; a task scheduled during a tick waits at least until the next one. */
    void tick(long n) {
        for (long i = 0; i < n; i++) {
            now++;
            for (Task task : List.copyOf(tasks)) {
                if (task.cancelled || task.due > now) continue;
                try {
                    task.body.run();
                } catch (RuntimeException ex) {
                    Bukkit.getLogger().log(Level.SEVERE, "A scheduled task failed", ex);
                }
                if (task.period > 0) task.due = now + task.period;
                else task.cancel();
            }
            tasks.removeIf(task -> task.cancelled);
        }
    }

    void cancelAll() { tasks.clear(); }
}
