// Stand-in for the Bukkit API (stubs/): not the real server.
package org.bukkit.event.inventory;

import java.util.*;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;

/**
 * Unlike Bukkit's event, this has no new items, cursor or drag type.
 */
public class InventoryDragEvent extends InventoryInteractEvent {
    private final Set<Integer> rawSlots;

    public InventoryDragEvent(Inventory top, HumanEntity who, Set<Integer> rawSlots) {
        super(top, who);
        this.rawSlots = Collections.unmodifiableSet(new LinkedHashSet<>(rawSlots));
    }

    public Set<Integer> getRawSlots() {
        return rawSlots;
    }
}
