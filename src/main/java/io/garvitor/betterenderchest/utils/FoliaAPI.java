/*
 * Schedules plugin work on either the Bukkit scheduler or Folia's global-region, async and entity
 * schedulers, choosing once at construction by probing for Folia's regionized server class. On
 * Folia the constructor resolves every scheduler object and method by reflection and throws if any
 * lookup fails; on Bukkit those fields stay null and only the BukkitScheduler is used. Each public
 * scheduling method branches on the folia flag. The entity methods report their outcome through a
 * CompletableFuture, which is completed by the task itself, by Folia's retired callback, or by a
 * scheduling failure. cancelPluginTasks is the matching teardown call.
 */
package io.garvitor.betterenderchest.utils;

import java.lang.reflect.Method;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;

/** Reflection-based scheduler facade compatible with Bukkit and Folia. */
public final class FoliaAPI {

    private final Plugin plugin;
    private final BukkitScheduler bukkitScheduler;
    /**
     * Fixed at construction; when false, every reflective field below is null and is never
     * invoked.
     */
    private final boolean folia;

    private final Object globalRegionScheduler;
    private final Object asyncScheduler;
    /**
     * Looked up on Entity and invoked per entity, because each Folia entity carries its own
     * scheduler.
     */
    private final Method entityGetScheduler;
    private final Method entitySchedulerExecute;

    private final Method globalRunAtFixedRate;
    private final Method globalCancelTasks;
    private final Method asyncRunNow;
    private final Method asyncCancelTasks;

    public FoliaAPI(Plugin plugin) {
        if (plugin == null) {
            throw new IllegalArgumentException("plugin cannot be null");
        }

        this.plugin = plugin;
        this.bukkitScheduler = Bukkit.getScheduler();

        // Detection is only a class-presence probe; the reflective lookups below then either all
        // succeed or the constructor throws.
        boolean foliaRuntime = detectFolia();
        Object globalSched = null;
        Object asyncSched = null;
        Method getEntityScheduler = null;
        Method entityExecute = null;
        Method grRun = null;
        Method grCancel = null;
        Method asRunNow = null;
        Method asCancel = null;

        if (foliaRuntime) {
            try {
                Class.forName("io.papermc.paper.threadedregions.RegionizedServer");

                Method getGlobalRegionScheduler = requireMethod(Server.class, "getGlobalRegionScheduler");
                globalSched = getGlobalRegionScheduler.invoke(Bukkit.getServer());

                Method getAsyncScheduler = requireMethod(Server.class, "getAsyncScheduler");
                asyncSched = getAsyncScheduler.invoke(Bukkit.getServer());

                getEntityScheduler = requireMethod(Entity.class, "getScheduler");

                // Methods are resolved on the runtime classes of the scheduler objects, so those
                // objects have to be fetched before these lookups.
                Class<?> globalRegionSchedulerClass = globalSched.getClass();
                grRun = requireMethod(globalRegionSchedulerClass,
                        "runAtFixedRate", Plugin.class, Consumer.class, long.class, long.class);
                grCancel = requireMethod(globalRegionSchedulerClass, "cancelTasks", Plugin.class);

                Class<?> asyncSchedulerClass = asyncSched.getClass();
                asRunNow = requireMethod(asyncSchedulerClass, "runNow", Plugin.class, Consumer.class);
                asCancel = requireMethod(asyncSchedulerClass, "cancelTasks", Plugin.class);

                // The entity scheduler type is taken from the declared return type of
                // getScheduler, because no entity instance is available to inspect here.
                Class<?> entitySchedulerClass = getEntityScheduler.getReturnType();
                entityExecute = requireMethod(entitySchedulerClass, "execute",
                        Plugin.class, Runnable.class, Runnable.class, long.class);

                // Reached only if every scheduler anchor was resolved.
                foliaRuntime = true;
            } catch (ReflectiveOperationException ex) {
                // Throwing here keeps a detected Folia server from running with null scheduler
                // handles that would only fail on first use.
                throw new IllegalStateException("Folia runtime detected but required scheduler anchor is missing", ex);
            }
        }

        this.folia = foliaRuntime;
        this.globalRegionScheduler = globalSched;
        this.asyncScheduler = asyncSched;
        this.entityGetScheduler = getEntityScheduler;
        this.entitySchedulerExecute = entityExecute;
        this.globalRunAtFixedRate = grRun;
        this.globalCancelTasks = grCancel;
        this.asyncRunNow = asRunNow;
        this.asyncCancelTasks = asCancel;
    }

    private boolean detectFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    private Method requireMethod(Class<?> owner, String name, Class<?>... parameterTypes)
            throws ReflectiveOperationException {
        // getMethod finds only public methods, including inherited ones; setAccessible lets the
        // call go through even when the class that declares the method is not itself public.
        Method method = owner.getMethod(name, parameterTypes);
        method.setAccessible(true);
        return method;
    }

    private Object invoke(Method method, Object target, Object... args) {
        try {
            // An exception thrown inside the target arrives as InvocationTargetException and is
            // rethrown wrapped in IllegalStateException, so callers see the wrapper rather than
            // the original type.
            return method.invoke(target, args);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Reflection invoke failed", ex);
        }
    }

    private long normalizeInitialDelay(long delay) {
        // A delay of 0 or below becomes 1 tick, so 0 gives 1 and 5 stays 5; this is applied only
        // on the Folia timer path.
        return delay <= 0 ? 1L : delay;
    }

    public boolean isFolia() {
        return folia;
    }

    public void runAsync(Runnable task) {
        if (folia) {
            // Folia hands its task handle to the consumer; the handle is ignored and the plain
            // Runnable is run.
            invoke(asyncRunNow, asyncScheduler, plugin, (Consumer<Object>) ignored -> task.run());
        } else {
            bukkitScheduler.runTaskAsynchronously(plugin, task);
        }
    }

    /**
     * On Folia the consumer receives whatever task object the global scheduler passes to it, while
     * on Bukkit it receives null, so tasks must not rely on that argument. The initial delay is
     * passed unchanged to Bukkit.
     */
    public void runGlobalTimer(Consumer<Object> task, long initialDelayTicks, long periodTicks) {
        if (folia) {
            invoke(globalRunAtFixedRate, globalRegionScheduler, plugin, task,
                    normalizeInitialDelay(initialDelayTicks), periodTicks);
        } else {
            bukkitScheduler.runTaskTimer(plugin, () -> task.accept(null), initialDelayTicks, periodTicks);
        }
    }

    public CompletableFuture<Boolean> runEntity(Entity entity, Runnable task) {
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        // Completes the future with TRUE after the task returns, or exceptionally with whatever
        // the task throws.
        Runnable wrapped = new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                    future.complete(Boolean.TRUE);
                } catch (Throwable t) {
                    future.completeExceptionally(t);
                }
            }
        };
        if (folia) {
            try {
                // Folia calls this if the entity is removed before the task runs, which turns that
                // case into a FALSE result rather than an exception.
                Runnable retired = new Runnable() {
                    @Override public void run() { future.complete(Boolean.FALSE); }
                };
                Object entityScheduler = invoke(entityGetScheduler, entity);
                Object accepted = invoke(entitySchedulerExecute, entityScheduler, plugin, wrapped, retired, 0L);
                // A FALSE return from execute means the task was not accepted, so the future is
                // completed with FALSE here instead of waiting on either callback.
                if (Boolean.FALSE.equals(accepted)) {
                    future.complete(Boolean.FALSE);
                }
            } catch (Throwable t) {
                // Catching Throwable here sends reflection failures, including those from a null
                // entity, into the future instead of throwing them to the caller.
                future.completeExceptionally(t);
            }
        } else {
            try {
                // Bukkit has no retired callback, so on this path the future completes only with
                // TRUE or exceptionally.
                bukkitScheduler.runTask(plugin, wrapped);
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        }
        return future;
    }

    /**
     * Follows the same contract as runEntity, except that delayTicks is passed unchanged to
     * whichever scheduler is used.
     */
    public CompletableFuture<Boolean> runEntityLater(Entity entity, Runnable task, long delayTicks) {
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        Runnable wrapped = new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                    future.complete(Boolean.TRUE);
                } catch (Throwable t) {
                    future.completeExceptionally(t);
                }
            }
        };
        if (folia) {
            try {
                Runnable retired = new Runnable() {
                    @Override public void run() { future.complete(Boolean.FALSE); }
                };
                Object entityScheduler = invoke(entityGetScheduler, entity);
                Object accepted = invoke(entitySchedulerExecute, entityScheduler, plugin, wrapped, retired, delayTicks);
                if (Boolean.FALSE.equals(accepted)) {
                    future.complete(Boolean.FALSE);
                }
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        } else {
            try {
                bukkitScheduler.runTaskLater(plugin, wrapped, delayTicks);
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        }
        return future;
    }

    /**
     * Calls {@code task} on the entity's scheduler (Folia) or the Bukkit main
     * thread and completes the returned future with its result. On Folia, if
     * the entity is retired, the future completes exceptionally with
     * {@link CancellationException}.
     */
    public <T> CompletableFuture<T> callEntity(Entity entity, Supplier<T> task) {
        CompletableFuture<T> future = new CompletableFuture<>();
        Runnable wrapped = new Runnable() {
            @Override
            public void run() {
                try {
                    // The supplier's return value, including null, becomes the future's value, and
                    // any exception it throws completes the future exceptionally with that same
                    // exception.
                    future.complete(task.get());
                } catch (CancellationException cce) {
                    future.completeExceptionally(cce);
                } catch (Throwable t) {
                    future.completeExceptionally(t);
                }
            }
        };
        if (folia) {
            try {
                Runnable retired = new Runnable() {
                    @Override public void run() {
                        future.completeExceptionally(new CancellationException("entity retired"));
                    }
                };
                Object entityScheduler = invoke(entityGetScheduler, entity);
                Object accepted = invoke(entitySchedulerExecute, entityScheduler, plugin, wrapped, retired, 0L);
                // A refused schedule is reported in the same way as retirement, with a
                // CancellationException, because there is no value of type T to stand for "not
                // run".
                if (Boolean.FALSE.equals(accepted)) {
                    future.completeExceptionally(new CancellationException("entity retired"));
                }
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        } else {
            try {
                bukkitScheduler.runTask(plugin, wrapped);
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        }
        return future;
    }

    /**
     * On Folia this cancels the plugin's global-region and async tasks; tasks placed on entity
     * schedulers are not covered by either call.
     */
    public void cancelPluginTasks() {
        if (folia) {
            invoke(globalCancelTasks, globalRegionScheduler, plugin);
            invoke(asyncCancelTasks, asyncScheduler, plugin);
        } else {
            bukkitScheduler.cancelTasks(plugin);
        }
    }
}
