// Stand-in for the Bukkit API (stubs/): not the real server.
package org.bukkit.inventory.meta;

import java.util.List;

public interface ItemMeta {
    boolean hasDisplayName();

    String getDisplayName();

    void setDisplayName(String name);

    /** A copy of the lore, or null when there is none. */
    List<String> getLore();

    void setLore(List<String> lore);
}
