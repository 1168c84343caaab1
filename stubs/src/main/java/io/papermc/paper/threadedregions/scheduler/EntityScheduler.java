// Stand-in for the Bukkit API (stubs/): not the real server.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

public interface EntityScheduler {
    /** Runs task after delay ticks, or retired if the entity goes first; false, running nothing, if it is gone. */
    boolean execute(Plugin plugin, Runnable task, Runnable retired, long delay);
}
