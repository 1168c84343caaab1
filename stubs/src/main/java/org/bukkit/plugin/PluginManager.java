// Stand-in for the Bukkit API (stubs/): not the real server.
package org.bukkit.plugin;

import org.bukkit.event.*;

public interface PluginManager {
    /** Registers every {@code @EventHandler} method of the listener. */
    void registerEvents(Listener listener, Plugin plugin);

    void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                       EventExecutor executor, Plugin plugin, boolean ignoreCancelled);

    void callEvent(Event event);
}
