// Stand-in for the Bukkit API (stubs/): not the real server.
package org.bukkit.inventory;

public interface Inventory {
    InventoryHolder getHolder();

    int getSize();

    /** The slot's own stack (changes show in the inventory), or null. */
    ItemStack getItem(int index);

    /** Stores a copy; null, AIR or an amount below 1 empties the slot. */
    void setItem(int index, ItemStack item);
}
