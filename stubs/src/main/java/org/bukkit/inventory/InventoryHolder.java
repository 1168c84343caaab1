// Stand-in for the Bukkit API (stubs/): not the real server.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
