/*
 * Holds one owner's Ender Chest snapshot as an immutable value passed between the Bukkit side and
 * storage. Each non-null ItemStack is deep-copied on the way in by the constructor and on the way
 * out by copyContents, so no caller can change the held slots. The empty factory sizes a blank
 * chest at nine slots per row, and occupiedRows reports how many rows the filled slots need.
 */
package io.garvitor.betterenderchest.storage;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * Immutable storage representation of an Ender Chest.
 *
 * @param ownerUuid the chest owner
 * @param ownerName the latest known owner name
 * @param lastKnownRows the last inventory size seen by storage
 * @param contents Bukkit slot contents, empty slots are null
 */
public final class ChestData {

    private final UUID ownerUuid;
    private final String ownerName;
    private final int lastKnownRows;
    private final ItemStack[] contents;

    public ChestData(UUID ownerUuid, String ownerName, int lastKnownRows, ItemStack[] contents) {
        this.ownerUuid = Objects.requireNonNull(ownerUuid, "ownerUuid");
        this.ownerName = Objects.requireNonNull(ownerName, "ownerName");
        if (lastKnownRows < 0) {
            throw new IllegalArgumentException("lastKnownRows must not be negative");
        }
        this.lastKnownRows = lastKnownRows;
        // The slot count comes from this array alone; the constructor does not check it against
        // lastKnownRows.
        this.contents = cloneContents(Objects.requireNonNull(contents, "contents"));
    }

    public static ChestData empty(UUID ownerUuid, String ownerName, int rows) {
        if (rows < 0) {
            throw new IllegalArgumentException("rows must not be negative");
        }
        // multiplyExact throws ArithmeticException instead of wrapping, so three rows give 27 null
        // slots while an overflowing row count fails.
        return new ChestData(ownerUuid, ownerName, rows, new ItemStack[Math.multiplyExact(rows, 9)]);
    }

    public UUID ownerUuid() {
        return ownerUuid;
    }

    public String ownerName() {
        return ownerName;
    }

    public int lastKnownRows() {
        return lastKnownRows;
    }

    public ItemStack[] copyContents() {
        return cloneContents(contents);
    }

    public int slotCount() {
        return contents.length;
    }

    public int occupiedRows() {
        int highest = -1;
        for (int slot = 0; slot < contents.length; slot++) {
            if (contents[slot] != null) {
                highest = slot;
            }
        }
        // Rounds the highest filled slot up to whole rows: slot 8 gives 17 / 9 = 1, slot 9 gives
        // 18 / 9 = 2, and an all-null chest gives 0.
        return highest < 0 ? 0 : (highest + 9) / 9;
    }

    private static ItemStack[] cloneContents(ItemStack[] source) {
        ItemStack[] copy = Arrays.copyOf(source, source.length);
        for (int slot = 0; slot < copy.length; slot++) {
            if (copy[slot] != null) {
                copy[slot] = copy[slot].clone();
            }
        }
        return copy;
    }
}
