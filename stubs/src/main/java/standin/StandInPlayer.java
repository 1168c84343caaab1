// Stand-in for the Bukkit API (stubs/): not the real server.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.*;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.*;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** An online player. Raw slots: the open top inventory's first, then the player's own 36. */
public final class StandInPlayer extends Sender implements Player {
    /**
     * Every material stacks to 64 here, whereas a real server uses each material's own limit, such
     * as 16 or 1.
     */
    private static final int MAX_STACK = 64;

    private final String name;
    private final UUID uuid;
    private final StandInInventory own;
    private volatile boolean online = true;
    private volatile StandInInventory top;
    private volatile ItemStack cursor;

    StandInPlayer(StandInServer server, String name) {
        super(server);
        this.name = name;
        this.uuid = StandInServer.offlineUuid(name);
        // Only 36 plain slots, whereas a real player inventory also has armor and off-hand slots.
        this.own = new StandInInventory(null, 36, name);
    }

    @Override
    String tag() {
        return name;
    }

    @Override
    Map<String, Boolean> nodes() {
        return server.nodes(name);
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean hasPlayedBefore() {
        // This is always true here; on a real server it is false on a player's first join.
        return true;
    }

    @Override
    public boolean isOp() {
        return server.isOp(name);
    }

    @Override
    public EntityScheduler getScheduler() {
        return (plugin, task, retired, delay) -> server.getScheduler().execute(this, plugin, task, retired, delay);
    }

    @Override
    public void openInventory(Inventory inventory) {
        server.getScheduler().requireMainThread("inventory open");
        closeTop();
        top = (StandInInventory) inventory;
    }

    public Inventory openTop() {
        return top;
    }

    public ItemStack cursor() {
        return cursor;
    }

    public Inventory ownInventory() {
        return own;
    }

    void setOffline() {
        online = false;
    }

    /** Closes the top inventory (firing InventoryCloseEvent) and puts the cursor back; false if none was open. */
    boolean closeTop() {
        StandInInventory old = top;
        if (old == null) {
            return false;
        }
        top = null;
        server.getPluginManager().callEvent(new InventoryCloseEvent(old, this));
        if (cursor != null) {
            giveBack(cursor);
            cursor = null;
        }
        return true;
    }

    /** A single left click; onCursor, when given, is put on the cursor first. */
    void click(int raw, ItemStack onCursor) {
        if (onCursor != null) {
            cursor = onCursor;
        }
        StandInInventory inventory = inventoryAt(raw);
        ItemStack item = inventory.getItem(indexAt(raw));
        ItemStack carried = cursor;
        // A merge that overflows the slot is still reported as PLACE_ALL, where a real server
        // reports PLACE_SOME.
        InventoryAction action = carried == null ? (item == null ? InventoryAction.NOTHING : InventoryAction.PICKUP_ALL)
                : item == null || item.isSimilar(carried) ? InventoryAction.PLACE_ALL : InventoryAction.SWAP_WITH_CURSOR;
        if (!allowed(new InventoryClickEvent(view(), this, raw, action)) || action == InventoryAction.NOTHING) {
            return;
        }
        if (action == InventoryAction.PLACE_ALL && item != null) {
            move(carried, item, carried.getAmount());
            cursor = carried.getAmount() > 0 ? carried : null;
        } else {
            inventory.setItem(indexAt(raw), carried);
            cursor = item;
        }
    }

    /** A double click: gathers items like the cursor's from the window onto the cursor. */
    void collect(int raw) {
        inventoryAt(raw);
        ItemStack carried = cursor;
        InventoryAction action = carried == null ? InventoryAction.NOTHING : InventoryAction.COLLECT_TO_CURSOR;
        if (!allowed(new InventoryClickEvent(view(), this, raw, action)) || carried == null) {
            return;
        }
        for (StandInInventory inventory : top == null ? List.of(own) : List.of(top, own)) {
            for (int i = 0; i < inventory.getSize(); i++) {
                ItemStack item = inventory.getItem(i);
                if (carried.isSimilar(item) && move(item, carried, item.getAmount()) > 0 && item.getAmount() == 0) {
                    inventory.setItem(i, null);
                }
            }
        }
    }

    /** Puts item on the cursor and drags it over the raw slots, spreading it evenly. */
    void drag(ItemStack item, Set<Integer> rawSlots) {
        rawSlots.forEach(this::inventoryAt);
        if (rawSlots.isEmpty() || item.getAmount() < rawSlots.size()) {
            throw new IllegalArgumentException("A drag needs at least one item for each slot");
        }
        cursor = item;
        if (!allowed(new InventoryDragEvent(view(), this, rawSlots))) {
            return;
        }
        // Only the even left-drag split is modelled, not a right drag that places one item per
        // slot.
        int each = item.getAmount() / rawSlots.size();
        for (int raw : rawSlots) {
            StandInInventory inventory = inventoryAt(raw);
            ItemStack there = inventory.getItem(indexAt(raw));
            if (there == null) {
                ItemStack placed = item.clone();
                placed.setAmount(0);
                move(item, placed, each);
                inventory.setItem(indexAt(raw), placed);
            } else if (there.isSimilar(item)) {
                move(item, there, each);
            }
        }
        cursor = item.getAmount() > 0 ? item : null;
    }

    /** Moves up to limit items onto a similar stack, up to a full stack; returns how many moved. */
    private static int move(ItemStack from, ItemStack to, int limit) {
        int moved = Math.min(limit, MAX_STACK - to.getAmount());
        to.setAmount(to.getAmount() + moved);
        from.setAmount(from.getAmount() - moved);
        return moved;
    }

    private boolean allowed(InventoryInteractEvent event) {
        server.getPluginManager().callEvent(event);
        return !event.isCancelled();
    }

    private StandInInventory view() {
        return top != null ? top : own;
    }

    private StandInInventory inventoryAt(int raw) {
        int topSize = top == null ? 0 : top.getSize();
        if (raw < 0 || raw >= topSize + own.getSize()) {
            throw new IllegalArgumentException("Raw slot " + raw + " is outside 0.." + (topSize + own.getSize() - 1));
        }
        return raw < topSize ? top : own;
    }

    private int indexAt(int raw) {
        return top != null && raw >= top.getSize() ? raw - top.getSize() : raw;
    }

    private void giveBack(ItemStack item) {
        for (int i = 0; i < own.getSize(); i++) {
            if (own.getItem(i) == null) {
                own.setItem(i, item);
                return;
            }
        }
        // Nothing is dropped into a world, so the item is only logged and is lost.
        server.getLogger().info(name + " dropped " + StandInServer.describe(item) + " (inventory full)");
    }
}
