// Stand-in for the Bukkit API (stubs/): not the real server.
package org.bukkit;

/** Adventure reads the data version to pick its JSON options. */
public interface UnsafeValues {
    int getDataVersion();
}
