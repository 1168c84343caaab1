// Stand-in for the Bukkit API (stubs/): not the real server.
package io.papermc.paper.threadedregions;

/** Folia marker class: plugins can load it only when the stand-in runs in Folia mode. */
public final class RegionizedServer {
    private RegionizedServer() {
    }
}
