/*
 * Tracks one viewer's view of an owner's chest: a random token fixed for the session, the current
 * page and inventory, a generation counter raised on each view switch, and a close-pending flag.
 * The fields are volatile with no lock, so the writes in switchView are not atomic as a group.
 */
package io.garvitor.betterenderchest.service;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.inventory.Inventory;

public final class ViewerChestSession {

    private final UUID viewerUuid;

    /**
     * Random for each session, so two sessions for the same viewer never share a token.
     */
    private final UUID sessionToken;

    private volatile int pageIndex;

    private volatile Inventory currentInventory;

    private final AtomicLong viewGeneration = new AtomicLong(0);

    private volatile boolean closePending;

    public ViewerChestSession(UUID viewerUuid) {
        this.viewerUuid = viewerUuid;
        this.sessionToken = UUID.randomUUID();
    }

    public UUID getViewerUuid() { return viewerUuid; }

    public UUID getSessionToken() { return sessionToken; }

    public int getPageIndex() { return pageIndex; }

    public long getViewGeneration() { return viewGeneration.get(); }

    /**
     * Empty until the first switchView call.
     */
    public Optional<Inventory> getCurrentInventory() {
        return Optional.ofNullable(currentInventory);
    }

    public void switchView(int page, Inventory inv) {
        this.pageIndex = page;
        this.currentInventory = inv;
        // The counter is raised last; it starts at 0 and reads 1 after the first switch, so a
        // caller holding an older generation can tell that the view has changed since.
        this.viewGeneration.incrementAndGet();
    }

    public void markClosePending() {
        this.closePending = true;
    }

    public void clearClosePending() {
        this.closePending = false;
    }

    public boolean isClosePending() {
        return closePending;
    }
}
