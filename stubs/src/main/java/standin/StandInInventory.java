// Stand-in for the Bukkit API (stubs/): not the real server.
package standin;

import org.bukkit.Material;
import org.bukkit.inventory.*;

/** A chest-like inventory (with its window title) or a player's own 36 slots. */
public final class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    final String title;

    StandInInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return items[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        boolean empty = item == null || item.getType() == Material.AIR || item.getAmount() < 1;
        items[index] = empty ? null : item.clone();
    }
}
