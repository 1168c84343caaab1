// Stand-in for the Bukkit API (stubs/): not the real server.
package standin;

import io.papermc.paper.threadedregions.scheduler.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** The main thread (20 ticks a second; between ticks it runs jobs handed to it, and it is Folia's one region) and async workers. */
public final class StandInScheduler implements BukkitScheduler, GlobalRegionScheduler, AsyncScheduler {
    private static final long TICK_NANOS = 50_000_000L;

    /** A sync, async or entity task; period 0 runs once. */
    public final class Task implements BukkitTask, ScheduledTask {
        private final long id = ids.incrementAndGet();
        private final Plugin plugin;
        private final Consumer<Task> body;
        private final long period;
        private final StandInPlayer owner;
        private final Runnable retired;
        private long due;
        private volatile boolean cancelled;

        private Task(Plugin plugin, Consumer<Task> body, long period, StandInPlayer owner, Runnable retired) {
            this.plugin = plugin;
            this.body = body;
            this.period = period;
            this.owner = owner;
            this.retired = retired;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private final AtomicLong ids = new AtomicLong();
    private final Logger logger;
    private final boolean folia;
    private final Thread thread = new Thread(this::loop, "Server thread");
    private final BlockingQueue<Runnable> inbox = new LinkedBlockingQueue<>();
    private final PriorityQueue<Task> queue =
            new PriorityQueue<>(Comparator.comparingLong((Task task) -> task.due).thenComparingLong(task -> task.id));
    private final ExecutorService workers = Executors.newCachedThreadPool(job -> {
        Thread worker = new Thread(job, "Async worker");
        worker.setDaemon(true);
        return worker;
    });
    private volatile boolean running = true;
    private long started;
    private long completed;

    StandInScheduler(Logger logger, boolean folia) {
        this.logger = logger;
        this.folia = folia;
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        bukkitOnly();
        // A period of 0 or less runs the task once here, so runTaskTimer with period 0 does not
        // repeat, whereas CraftBukkit turns a period of 0 into 1 and repeats the task every tick.
        return schedule(new Task(plugin, t -> task.run(), Math.max(0, period), null, null), delay);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        bukkitOnly();
        return runNow(plugin, t -> task.run());
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long delay, long period) {
        if (delay < 1 || period < 1) {
            throw new IllegalArgumentException("Initial delay and period must be at least 1 tick");
        }
        return schedule(new Task(plugin, task::accept, period, null, null), delay);
    }

    @Override
    public Task runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        Task async = new Task(plugin, task::accept, 0, null, null);
        workers.execute(() -> run(async, async.body));
        return async;
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        // Only tasks in the tick queue are cancelled here. Tasks from runNow and
        // runTaskAsynchronously go straight to the workers and are never in that queue, while
        // Bukkit's cancelTasks also cancels a plugin's async tasks that have not run yet.
        queue.stream().filter(task -> task.plugin == plugin).forEach(Task::cancel);
    }

    /** A player's entity scheduler: false, running nothing, once the player has left. */
    synchronized boolean execute(StandInPlayer owner, Plugin plugin, Runnable task, Runnable retired, long delay) {
        if (owner.isOnline()) {
            schedule(new Task(plugin, t -> task.run(), 0, owner, retired), delay);
        }
        return owner.isOnline();
    }

    /** Runs, instead of them, the retired callbacks of the player's pending entity tasks. */
    void retire(StandInPlayer player) {
        List<Task> retiring = new ArrayList<>();
        synchronized (this) {
            queue.removeIf(task -> task.owner == player && retiring.add(task));
        }
        retiring.forEach(task -> run(task, t -> t.retired.run()));
    }

    /** Runs the job on the main thread (now, if called there) and returns its result. */
    <T> T call(Callable<T> job) {
        FutureTask<T> future = new FutureTask<>(job);
        if (Thread.currentThread() == thread) {
            future.run();
        } else if (running) {
            inbox.add(future);
        } else {
            throw new IllegalStateException("The server has stopped");
        }
        try {
            return future.get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Error error) {
                throw error;
            }
            throw e.getCause() instanceof RuntimeException runtime ? runtime : new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    void requireMainThread(String what) {
        if (Thread.currentThread() != thread) {
            throw new IllegalStateException("Asynchronous " + what + "!");
        }
    }

    /** Returns once that many ticks have passed, or the server has stopped. */
    synchronized void waitTicks(int ticks) {
        if (Thread.currentThread() == thread) {
            throw new IllegalStateException("Cannot wait for ticks on the main thread");
        }
        long target = completed + ticks;
        try {
            while (running && completed < target) {
                wait();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Stops the main thread and the workers; jobs still queued are cancelled. */
    void shutdown() {
        running = false;
        synchronized (this) {
            notifyAll();
        }
        try {
            if (Thread.currentThread() != thread) {
                thread.join();
            }
            inbox.forEach(job -> ((Future<?>) job).cancel(false));
            workers.shutdown();
            workers.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void bukkitOnly() {
        if (folia) {
            throw new UnsupportedOperationException("The Bukkit scheduler is not supported on Folia");
        }
    }

    private synchronized Task schedule(Task task, long delay) {
        task.due = started + Math.max(1, delay);
        queue.add(task);
        return task;
    }

    private void run(Task task, Consumer<Task> body) {
        try {
            if (!task.cancelled) {
                body.accept(task);
            }
        } catch (Throwable t) {
            logger.log(Level.WARNING, "Task " + task.id + " of " + task.plugin.getName() + " threw", t);
        }
    }

    private void loop() {
        long next = System.nanoTime() + TICK_NANOS;
        while (running) {
            long wait = next - System.nanoTime();
            if (wait <= 0) {
                tick();
                next = Math.max(next + TICK_NANOS, System.nanoTime() - TICK_NANOS);
                continue;
            }
            try {
                Runnable job = inbox.poll(wait, TimeUnit.NANOSECONDS);
                if (job != null) {
                    job.run();
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void tick() {
        long now;
        synchronized (this) {
            now = ++started;
        }
        for (Task task; (task = dueTask(now)) != null; ) {
            run(task, task.body);
            if (task.period > 0 && !task.cancelled) {
                synchronized (this) {
                    task.due = now + task.period;
                    queue.add(task);
                }
            }
        }
        synchronized (this) {
            completed = now;
            notifyAll();
        }
    }

    private synchronized Task dueTask(long now) {
        return queue.isEmpty() || queue.peek().due > now ? null : queue.poll();
    }
}
