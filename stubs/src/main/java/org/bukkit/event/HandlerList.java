// Stand-in for the Bukkit API (stubs/): not the real server.
package org.bukkit.event;

import org.bukkit.Bukkit;
import standin.StandInPluginManager;

/** Only the static removal Adventure calls; the handlers themselves live in the plugin manager. */
public final class HandlerList {
    private HandlerList() {
    }

    public static void unregisterAll(Listener listener) {
        if (Bukkit.getServer() != null && Bukkit.getPluginManager() instanceof StandInPluginManager manager) {
            manager.unregister(listener);
        }
    }
}
