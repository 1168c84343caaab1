// Stand-in for the Bukkit API (stubs/): not the real server.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    void cancel();
}
