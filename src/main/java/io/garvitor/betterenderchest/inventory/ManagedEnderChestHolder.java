package io.garvitor.betterenderchest.inventory;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Marks an inventory as one page of an owner's chest and remembers which slice of the owner's
 * contents that page shows.
 */
public final class ManagedEnderChestHolder implements InventoryHolder {

    private final UUID ownerUuid;
    private final int pageIndex;
    private final int storageOffset;
    private final int storageCount;
    private final int controlRowStart;
    /**
     * Not final because it is set by bindInventory after the inventory is created; getInventory
     * returns null until then.
     */
    private Inventory inventory;

    /**
     * The owner's name and the page count are part of the page's description but nothing reads
     * them back from the holder.
     */
    public ManagedEnderChestHolder(UUID ownerUuid, String ownerName, int pageIndex, int pageCount,
                                   int storageOffset, int storageCount, int controlRowStart) {
        this.ownerUuid = ownerUuid;
        this.pageIndex = pageIndex;
        this.storageOffset = storageOffset;
        this.storageCount = storageCount;
        this.controlRowStart = controlRowStart;
    }

    /** The inventory is created with this holder, so it is bound right after creation. */
    public void bindInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public UUID getOwnerUuid() {
        return ownerUuid;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getStorageOffset() {
        return storageOffset;
    }

    public int getStorageCount() {
        return storageCount;
    }

    public int getControlRowStart() {
        return controlRowStart;
    }

    /**
     * True only for the nine slots of this page's control row; raw slots past the window belong to
     * the player's own inventory.
     */
    public boolean isControlSlot(int rawSlot) {
        // With controlRowStart 45 on a six-row window, raw slots 45..53 match. A negative start,
        // as on a single-page layout, matches nothing.
        return controlRowStart >= 0 && rawSlot >= controlRowStart && rawSlot < controlRowStart + 9;
    }
}
