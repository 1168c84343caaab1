/*
 * Holds the shared state of one owner's chest: the loaded ChestData, the visible row count, a
 * revision counter, the pending load future, the sessions of everyone viewing it and cached page
 * inventories. Most setters write under a private lock so that related fields change together,
 * while every getter is a plain volatile read without the lock, so a reader can see fields from
 * two different writes. setLoading and setClosing skip the lock. The viewer and page-inventory
 * maps are handed out directly and are changed by callers.
 */
package io.garvitor.betterenderchest.service;

import io.garvitor.betterenderchest.storage.ChestData;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.inventory.Inventory;

public final class OwnerChestSession {

    private final UUID ownerUuid;

    private volatile String ownerName;

    private volatile ChestData data;

    /**
     * Stored as given by the constructor and setters, with no range check on the row count.
     */
    private volatile int visibleRows;

    /**
     * Starts at 0 and only ever counts up; the first incrementRevision call returns 1, the next 2.
     */
    private final AtomicLong revision = new AtomicLong(0);

    private volatile CompletableFuture<ChestData> loadFuture;

    /**
     * Worked out from the future when setLoadFuture runs and not refreshed when that future later
     * completes, so it changes again only through setLoading or another setLoadFuture call.
     */
    private volatile boolean loading;


    /**
     * Keyed by viewer UUID.
     */
    private final ConcurrentHashMap<UUID, ViewerChestSession> viewers = new ConcurrentHashMap<>();

    /**
     * Keyed by an Integer, with the inventory built for that key.
     */
    private final ConcurrentHashMap<Integer, Inventory> classicPageInventories = new ConcurrentHashMap<>();

    private final OwnerInteractionGate interactionGate = new OwnerInteractionGate();

    private volatile boolean offlineRecoveryLayout;


    private volatile boolean closing;

    private final Object lock = new Object();

    /**
     * Rejects a null UUID or name with IllegalArgumentException; the row count is not checked.
     */
    public OwnerChestSession(UUID ownerUuid, String ownerName, int visibleRows) {
        if (ownerUuid == null) throw new IllegalArgumentException("ownerUuid must not be null");
        if (ownerName == null) throw new IllegalArgumentException("ownerName must not be null");
        this.ownerUuid = ownerUuid;
        this.ownerName = ownerName;
        this.visibleRows = visibleRows;
    }

    public UUID getOwnerUuid() { return ownerUuid; }

    public String getOwnerName() { return ownerName; }

    public void setOwnerName(String ownerName) {
        if (ownerName == null) throw new IllegalArgumentException("ownerName must not be null");
        synchronized (lock) { this.ownerName = ownerName; }
    }

    public ChestData getData() { return data; }

    /**
     * One locked block, so other locked writers never interleave between the data, rows and
     * recovery-flag writes.
     */
    public void setDataAndRows(ChestData data, int rows, boolean recovery) {
        synchronized (lock) {
            this.data = data;
            this.visibleRows = rows;
            this.offlineRecoveryLayout = recovery;
        }
    }

    public int getVisibleRows() { return visibleRows; }

    public void setVisibleRows(int visibleRows) {
        synchronized (lock) { this.visibleRows = visibleRows; }
    }

    public long getRevision() { return revision.get(); }

    public long incrementRevision() { return revision.incrementAndGet(); }

    public CompletableFuture<ChestData> getLoadFuture() { return loadFuture; }

    public void setLoadFuture(CompletableFuture<ChestData> loadFuture) {
        synchronized (lock) {
            this.loadFuture = loadFuture;
            // A null future or one that is already done leaves loading false; only a pending
            // future sets it true.
            this.loading = loadFuture != null && !loadFuture.isDone();
        }
    }

    public boolean isLoading() { return loading; }

    /**
     * Writes without the lock, so it can overwrite the value setLoadFuture just worked out.
     */
    public void setLoading(boolean loading) { this.loading = loading; }

    public ConcurrentHashMap<UUID, ViewerChestSession> getViewers() { return viewers; }

    public ConcurrentHashMap<Integer, Inventory> getClassicPageInventories() {
        return classicPageInventories;
    }

    public OwnerInteractionGate getInteractionGate() { return interactionGate; }

    public boolean isOfflineRecoveryLayout() { return offlineRecoveryLayout; }

    public void setOfflineRecoveryLayout(boolean offlineRecoveryLayout) {
        synchronized (lock) { this.offlineRecoveryLayout = offlineRecoveryLayout; }
    }

    public boolean isClosing() { return closing; }

    public void setClosing(boolean closing) { this.closing = closing; }

    }
