// Stand-in for the Bukkit API (stubs/): not the real server.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;

public interface HumanEntity extends Entity {
    /** Opens the inventory, first closing (with an InventoryCloseEvent) the one already open. */
    void openInventory(Inventory inventory);
}
