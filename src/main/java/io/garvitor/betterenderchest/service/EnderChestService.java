/*
 * Keeps one shared chest session per owner UUID and lets players open their own chest or an admin
 * open someone else's, paging it into Bukkit inventories with a control row for navigation. Data
 * is loaded once per session through ChestPersistenceService, and every page open waits for that
 * load to finish. Each storage click or drag takes a lease on the owner's interaction gate. One
 * tick later, the page's slots are written back into the owner's ChestData and the other viewers'
 * pages are redrawn. The owners map and the viewer-to-owner index change together, and the chest
 * is saved on close, quit, autosave and shutdown.
 */
package io.garvitor.betterenderchest.service;

import io.garvitor.betterenderchest.BetterEnderChestPlugin;
import io.garvitor.betterenderchest.config.BetterEnderChestConfig;
import io.garvitor.betterenderchest.config.ControlItemDefinition;
import io.garvitor.betterenderchest.inventory.ManagedEnderChestHolder;
import io.garvitor.betterenderchest.inventory.StorageLayout;
import io.garvitor.betterenderchest.storage.ChestData;
import io.garvitor.betterenderchest.storage.ChestPersistenceService;
import io.garvitor.betterenderchest.text.TextBridge;
import io.garvitor.betterenderchest.text.TextCodec;
import io.garvitor.betterenderchest.utils.FoliaAPI;
import io.garvitor.betterenderchest.utils.Materials;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class EnderChestService {

    /**
     * STARTED only means the open was scheduled. The page may still never appear if the load
     * fails, the viewer goes offline or shutdown begins before the deferred step runs.
     */
    public enum OpenResult {
        STARTED,
        SHUTTING_DOWN
    }

    private final BetterEnderChestPlugin plugin;
    private final BetterEnderChestConfig config;
    private final PermissionService permissions;
    private final ChestPersistenceService persistence;
    private final FoliaAPI folia;
    /**
     * Both text fields are set after construction and may change at any time, so methods copy them
     * into a local once. A null codec falls back to plain {key} replacement.
     */
    private volatile TextCodec textCodec;
    private volatile TextBridge textBridge;

    /**
     * Holds one session per owner, created through putIfAbsent. Viewers leaving do not remove it;
     * the map is only cleared in shutdown.
     */
    private final ConcurrentMap<UUID, OwnerChestSession> owners = new ConcurrentHashMap<>();
    /**
     * Reverse index from viewer to the owner whose chest they have open, kept in step with each
     * session's viewer map by bindViewer and unbindViewer. handleViewerQuit uses it to find the
     * session without scanning.
     */
    private final ConcurrentMap<UUID, UUID> ownerByViewer = new ConcurrentHashMap<>();
    /**
     * Checked at each entry point and again inside deferred callbacks, so work queued before
     * shutdown does not open or commit pages after the final flush.
     */
    private volatile boolean shuttingDown;

    public EnderChestService(
            BetterEnderChestPlugin plugin,
            BetterEnderChestConfig config,
            PermissionService permissions,
            ChestPersistenceService persistence,
            FoliaAPI folia
    ) {
        this.plugin = plugin;
        this.config = config;
        this.permissions = permissions;
        this.persistence = persistence;
        this.folia = folia;
    }

    public void setTextCodec(TextCodec textCodec) {
        this.textCodec = textCodec;
    }

    public void setTextBridge(TextBridge textBridge) {
        this.textBridge = textBridge;
    }

    public OpenResult openOwnChest(Player player) {
        if (shuttingDown) {
            return OpenResult.SHUTTING_DOWN;
        }

        // The permission row count is clamped to 1..54; for example, 60 becomes 54 and 0 becomes
        // 1.
        int authRows = clampRows(permissions.getStorageRows(player));
        OwnerChestSession owner = getOrCreateOwnerSession(player.getUniqueId(), player.getName(), authRows);
        loadOwnerOnce(owner, player.getName());
        // Rows are reconciled only after the load has completed, so the reconcile sees the stored
        // lastKnownRows and occupied rows rather than null data.
        openWhenLoaded(owner, player, () -> {
            reconcileVisibleRows(owner, authRows, false);
            openViewerPage(player, owner, 0);
        });
        return OpenResult.STARTED;
    }

    public OpenResult openAdminChest(Player viewer, UUID ownerUuid, String ownerName) {
        if (shuttingDown) {
            return OpenResult.SHUTTING_DOWN;
        }

        // Falls back to the UUID text, so the session always has a name for titles and saved data.
        String safeOwnerName = ownerName == null ? ownerUuid.toString() : ownerName;
        Player matchedPlayer = Bukkit.getPlayer(ownerUuid);

        if (matchedPlayer != null && matchedPlayer.isOnline()) {
            // Permissions of an online owner are resolved on that owner's own scheduler
            folia.callEntity(matchedPlayer, () -> clampRows(permissions.getStorageRows(matchedPlayer)))
                    .whenComplete((rows, throwable) -> {
                if (throwable != null) {
                    plugin.getLogger().log(Level.SEVERE, "Failed to resolve chest rows for " + ownerUuid, throwable);
                }
                if (shuttingDown || throwable != null) {
                    return;
                }

                // A null row result falls back to the configured default; any other value is
                // clamped again.
                int finalRows = rows == null ? config.getStorageDefaultRows() : clampRows(rows);
                OwnerChestSession owner = getOrCreateOwnerSession(ownerUuid, safeOwnerName, finalRows);
                // The live player's current name replaces the name the caller passed.
                owner.setOwnerName(matchedPlayer.getName() == null ? safeOwnerName : matchedPlayer.getName());
                loadOwnerOnce(owner, owner.getOwnerName());
                // This can run while the load is still in flight. With data still null, visible
                // rows become at least the permission rows, and the load callback then takes
                // visibleRows as a lower bound for its inferred rows.
                reconcileVisibleRows(owner, finalRows, false);
                openWhenLoaded(owner, viewer, () -> {
                    if (shuttingDown || !viewer.isOnline()) {
                        return;
                    }
                    openViewerPage(viewer, owner, 0);
                });
            });
            return OpenResult.STARTED;
        }

        // Offline owner: no permissions can be resolved, so the session starts from the configured
        // default rows.
        OwnerChestSession owner = getOrCreateOwnerSession(ownerUuid, safeOwnerName, config.getStorageDefaultRows());
        loadOwnerOnce(owner, safeOwnerName);
        // Blocks on the load future with get(), so this step runs on an async task rather than a
        // player's scheduler.
        folia.runAsync(() -> {
            try {
                ChestData data = owner.getLoadFuture() == null ? null : owner.getLoadFuture().get();
                // The largest of the default, the stored row count and the rows holding items. For
                // example, default 3, lastKnownRows 2 and occupied 5 give 5, so no stored item
                // falls outside the opened pages.
                int recoveredRows = data == null
                        ? config.getStorageDefaultRows()
                        : Math.max(config.getStorageDefaultRows(), Math.max(data.lastKnownRows(), data.occupiedRows()));
                // Recovery mode sets these rows and flags the layout. The next non-recovery
                // reconcile, such as the owner opening their own chest, resets to the historical
                // floor and drops cached pages.
                reconcileVisibleRows(owner, clampRows(recoveredRows), true);
            } catch (Exception ignored) {
                reconcileVisibleRows(owner, config.getStorageDefaultRows(), true);
                // A failed load opens nothing, so no empty page is committed over the saved chest.
                return;
            }

            // The inventory is opened on the viewer's own entity scheduler.
            folia.runEntity(viewer, () -> {
                if (shuttingDown || !viewer.isOnline()) {
                    return;
                }
                openViewerPage(viewer, owner, 0);
            });
        });
        return OpenResult.STARTED;
    }

    public void handleInventoryClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof ManagedEnderChestHolder)) {
            return;
        }
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }

        ManagedEnderChestHolder holder = (ManagedEnderChestHolder) event.getInventory().getHolder();
        Player viewer = (Player) event.getWhoClicked();
        OwnerChestSession owner = owners.get(holder.getOwnerUuid());
        if (owner == null) {
            return;
        }

        ViewerChestSession view = owner.getViewers().get(viewer.getUniqueId());
        if (view == null) {
            return;
        }

        // Captured before scheduling, so the delayed commit can tell whether the view was reopened
        // or switched pages in the meantime.
        long viewGeneration = view.getViewGeneration();
        UUID sessionToken = view.getSessionToken();
        // Collect-to-cursor is cancelled outright because it gathers matching stacks across the
        // whole top inventory, control items included.
        boolean collectToCursor = actionName(event).equals("COLLECT_TO_CURSOR");

        if (holder.isControlSlot(event.getRawSlot()) || collectToCursor) {
            event.setCancelled(true);
            if (!collectToCursor) {
                handleControlAction(viewer, owner, view, holder, event.getRawSlot());
            }
            return;
        }

        // An empty lease means shutdown or another holder of the gate. The click is cancelled, so
        // the inventory never holds an edit that no commit would record.
        Optional<OwnerInteractionGate.Lease> lease = beginStorageMutation(owner, view);
        if (!lease.isPresent()) {
            event.setCancelled(true);
            return;
        }

        OwnerInteractionGate.Lease mutationLease = lease.get();
        Inventory inventory = event.getInventory();
        // Commit one tick later, once the click has been applied to the inventory
        folia.runEntityLater(viewer, () -> {
            try {
                finalizeStorageMutation(viewer, owner, view, holder, inventory, mutationLease, sessionToken, viewGeneration);
            } finally {
                owner.getInteractionGate().release(mutationLease);
            }
        }, 1L);
    }

    public void handleInventoryDrag(InventoryDragEvent event) {
        if (!(event.getInventory().getHolder() instanceof ManagedEnderChestHolder)) {
            return;
        }
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }

        ManagedEnderChestHolder holder = (ManagedEnderChestHolder) event.getInventory().getHolder();
        int controlRowStart = holder.getControlRowStart();
        // A negative start means the page has no control row. Otherwise any dragged raw slot from
        // the start up to the top inventory's size cancels the drag. For example, with start 45
        // and size 54, slot 47 cancels while slot 60, in the player's inventory, does not.
        if (controlRowStart >= 0) {
            int topInventorySize = event.getInventory().getSize();
            for (Integer rawSlot : event.getRawSlots()) {
                if (rawSlot != null && rawSlot >= controlRowStart && rawSlot < topInventorySize) {
                    event.setCancelled(true);
                    return;
                }
            }
        }

        Player viewer = (Player) event.getWhoClicked();
        OwnerChestSession owner = owners.get(holder.getOwnerUuid());
        if (owner == null) {
            return;
        }

        ViewerChestSession view = owner.getViewers().get(viewer.getUniqueId());
        if (view == null) {
            return;
        }

        // Same leasing and one-tick deferred commit as a storage click.
        Optional<OwnerInteractionGate.Lease> lease = beginStorageMutation(owner, view);
        if (!lease.isPresent()) {
            event.setCancelled(true);
            return;
        }

        OwnerInteractionGate.Lease mutationLease = lease.get();
        long viewGeneration = view.getViewGeneration();
        UUID sessionToken = view.getSessionToken();
        Inventory inventory = event.getInventory();
        folia.runEntityLater(viewer, () -> {
            try {
                finalizeStorageMutation(viewer, owner, view, holder, inventory, mutationLease, sessionToken, viewGeneration);
            } finally {
                owner.getInteractionGate().release(mutationLease);
            }
        }, 1L);
    }

    public void handleInventoryClose(InventoryCloseEvent event) {
        if (!(event.getInventory().getHolder() instanceof ManagedEnderChestHolder)) {
            return;
        }
        if (!(event.getPlayer() instanceof Player)) {
            return;
        }

        ManagedEnderChestHolder holder = (ManagedEnderChestHolder) event.getInventory().getHolder();
        OwnerChestSession owner = owners.get(holder.getOwnerUuid());
        if (owner == null) {
            return;
        }

        Player viewer = (Player) event.getPlayer();
        ViewerChestSession view = owner.getViewers().get(viewer.getUniqueId());
        if (view == null) {
            return;
        }
        // Switching pages calls switchView before openInventory, so the close event for the old
        // page no longer matches the tracked inventory and is ignored here.
        if (!view.getCurrentInventory().isPresent() || view.getCurrentInventory().get() != event.getInventory()) {
            return;
        }
        // While this viewer's delayed commit holds the gate, detaching now would make that commit
        // drop its changes; the close is deferred and finished in finalizeStorageMutation.
        if (owner.getInteractionGate().isHeldBy(viewer.getUniqueId())) {
            view.markClosePending();
            return;
        }

        // Detaching first, then saving a snapshot of the session data as it stands.
        detachViewer(owner, view, viewer.getUniqueId());
        queueSave(owner.getOwnerUuid());
    }

    public void handleViewerQuit(PlayerQuitEvent event) {
        UUID viewerUuid = event.getPlayer().getUniqueId();
        // The reverse index finds the session the quitting player was viewing, if any.
        UUID ownerUuid = ownerByViewer.get(viewerUuid);
        if (ownerUuid == null) {
            return;
        }

        OwnerChestSession owner = owners.get(ownerUuid);
        if (owner == null) {
            // The two-argument remove only drops the entry while it still points at this owner.
            ownerByViewer.remove(viewerUuid, ownerUuid);
            return;
        }

        ViewerChestSession view = owner.getViewers().get(viewerUuid);
        if (view != null) {
            detachViewer(owner, view, viewerUuid);
        } else {
            ownerByViewer.remove(viewerUuid, ownerUuid);
        }
        // A save is queued even when no viewer entry was found, as long as the session exists.
        queueSave(ownerUuid);
    }

    /**
     * Runs one save per owner that has loaded data, catching errors per owner so one failure does
     * not end the pass.
     */
    public void scheduleAutoSavePass() {
        if (shuttingDown) {
            return;
        }

        for (OwnerChestSession owner : owners.values()) {
            // Owners with a lease outstanding are skipped; their pending page edits are saved by a
            // later pass or by the save on close or quit.
            if (owner.getInteractionGate().isBusy()) {
                continue;
            }
            ChestData snapshot = snapshotOwner(owner);
            if (snapshot == null) {
                continue;
            }
            try {
                persistence.save(snapshot);
            } catch (Exception exception) {
                plugin.getLogger().log(Level.SEVERE, "Autosave failed for " + owner.getOwnerUuid(), exception);
            }
        }
    }

    public void shutdown() {
        if (shuttingDown) {
            return;
        }
        // The flag is set before snapshotting, so new opens, clicks and delayed commits stop
        // changing data while the flush runs.
        shuttingDown = true;

        List<ChestData> snapshots = new ArrayList<>();
        for (OwnerChestSession owner : owners.values()) {
            ChestData snapshot = snapshotOwner(owner);
            if (snapshot != null) {
                snapshots.add(snapshot);
            }
        }

        try {
            persistence.flushAndClose(snapshots);
        } catch (Exception exception) {
            plugin.getLogger().log(Level.SEVERE, "Failed to flush chest data on shutdown", exception);
        }

        // After clearing, events from pages still on screen find no session and are ignored.
        owners.clear();
        ownerByViewer.clear();
    }

    public boolean isManagedInventory(Inventory inventory) {
        return inventory != null && inventory.getHolder() instanceof ManagedEnderChestHolder;
    }

    public Optional<UUID> getManagedOwner(Inventory inventory) {
        if (inventory == null || !(inventory.getHolder() instanceof ManagedEnderChestHolder)) {
            return Optional.empty();
        }
        return Optional.of(((ManagedEnderChestHolder) inventory.getHolder()).getOwnerUuid());
    }

    /**
     * Only owners with a live session are saved; an unknown or null UUID does nothing.
     */
    public void save(UUID ownerUuid) {
        if (ownerUuid == null) {
            return;
        }

        OwnerChestSession owner = owners.get(ownerUuid);
        if (owner == null) {
            return;
        }

        queueSave(ownerUuid);
    }

    /**
     * Reuses an existing session and updates its name when one is given. If two threads race to
     * create a session, putIfAbsent keeps the first and the other thread's new session is dropped.
     */
    private OwnerChestSession getOrCreateOwnerSession(UUID ownerUuid, String ownerName, int defaultRows) {
        OwnerChestSession existing = owners.get(ownerUuid);
        if (existing != null) {
            if (ownerName != null) {
                existing.setOwnerName(ownerName);
            }
            return existing;
        }

        OwnerChestSession created = new OwnerChestSession(
                ownerUuid,
                ownerName == null ? ownerUuid.toString() : ownerName,
                clampRows(defaultRows)
        );
        existing = owners.putIfAbsent(ownerUuid, created);
        return existing == null ? created : existing;
    }

    private void bindViewer(OwnerChestSession owner, ViewerChestSession view) {
        owner.getViewers().put(view.getViewerUuid(), view);
        ownerByViewer.put(view.getViewerUuid(), owner.getOwnerUuid());
    }

    private void unbindViewer(OwnerChestSession owner, UUID viewerUuid) {
        owner.getViewers().remove(viewerUuid);
        ownerByViewer.remove(viewerUuid, owner.getOwnerUuid());
    }

    /**
     * Sets the visible row count from the live permission rows and the stored data. The count
     * never goes below the historical floor, and in normal mode the stored row count is raised to
     * the permission rows when they exceed it. For example, with auth 3, persisted 4, occupied 2
     * and visible 0, the result is 4 rows with data unchanged. With auth 6 and persisted 4, the
     * data is rewritten with lastKnownRows 6 and at least 54 slots.
     */
    private void reconcileVisibleRows(OwnerChestSession owner, int liveAuthorizedRows, boolean recoveryMode) {
        int authRows = clampRows(liveAuthorizedRows);
        ChestData data = owner.getData();
        int occupiedRows = data == null ? 0 : data.occupiedRows();
        int persistedRows = data == null ? 0 : data.lastKnownRows();
        // The floor keeps items stored beyond the current permission limit reachable.
        int historicalFloor = clampRows(Math.max(authRows, Math.max(persistedRows, occupiedRows)));
        int previousVisibleRows = owner.getVisibleRows();

        // Recovery mode trusts the caller's rows, leaves the data untouched and flags the layout
        // as provisional.
        if (recoveryMode) {
            owner.setVisibleRows(authRows);
            owner.setOfflineRecoveryLayout(true);
            return;
        }

        // The first normal reconcile after a recovery open replaces the provisional rows with the
        // floor and drops pages built for them.
        if (owner.isOfflineRecoveryLayout()) {
            owner.setVisibleRows(historicalFloor);
            owner.setOfflineRecoveryLayout(false);
            owner.getClassicPageInventories().clear();
            return;
        }

        int mergedLastKnownRows = data == null ? authRows : Math.max(authRows, persistedRows);
        // A non-positive count is treated as unset. Otherwise the current count is capped at 54
        // and raised to the floor.
        owner.setVisibleRows(Math.max(owner.getVisibleRows(), 0) == 0
                ? historicalFloor
                : Math.max(historicalFloor, Math.min(owner.getVisibleRows(), 54)));
        if (data != null && mergedLastKnownRows != persistedRows) {
            ItemStack[] contentsCopy = data.copyContents();
            // The array is padded to whole rows and is never shortened, because its length keeps
            // the larger of the old length and the new row capacity.
            ItemStack[] rowAdjusted = new ItemStack[Math.max(contentsCopy.length, mergedLastKnownRows * 9)];
            for (int i = 0; i < contentsCopy.length; i++) {
                rowAdjusted[i] = contentsCopy[i];
            }
            owner.setDataAndRows(
                    new ChestData(owner.getOwnerUuid(), owner.getOwnerName(), mergedLastKnownRows, rowAdjusted),
                    Math.max(owner.getVisibleRows(), authRows),
                    false
            );
        } else {
            owner.setVisibleRows(Math.max(owner.getVisibleRows(), authRows));
        }

        if (owner.getVisibleRows() <= 0) {
            owner.setVisibleRows(authRows);
        }
        // Cached classic pages were built for the old row count, so they are dropped when it changes.
        if (owner.getVisibleRows() != previousVisibleRows) {
            owner.getClassicPageInventories().clear();
        }
    }

    /**
     * The early null-data check avoids locking on the common path; the lock then makes sure only
     * one load runs at a time per session, and a failed load is started again on the next call.
     */
    private void loadOwnerOnce(OwnerChestSession owner, String ownerName) {
        if (owner.getData() != null) {
            return;
        }

        synchronized (owner) {
            // A running or successful load is left alone. Only a null future, or one that
            // completed exceptionally, starts a new load; the stored future fails whenever the
            // underlying load fails.
            if (owner.getLoadFuture() != null && !owner.getLoadFuture().isCompletedExceptionally()) {
                return;
            }

            CompletableFuture<ChestData> loadFuture;
            try {
                loadFuture = persistence.load(
                        owner.getOwnerUuid(),
                        ownerName == null ? owner.getOwnerName() : ownerName
                );
            } catch (Exception exception) {
                // A synchronous failure leaves the stored future as it was, so a later call can
                // try again.
                plugin.getLogger().log(Level.SEVERE, "Failed to load chest for " + owner.getOwnerUuid(), exception);
                return;
            }

            // The stored future is the one that finishes after the loaded data is in the session.
            owner.setLoadFuture(loadFuture.whenComplete((data, throwable) -> {
                if (throwable != null) {
                    plugin.getLogger().log(Level.SEVERE, "Failed to load chest for " + owner.getOwnerUuid(), throwable);
                    return;
                }

                // Null data stores nothing, and because the future completed normally, later calls
                // do not start another load.
                if (data == null) {
                    return;
                }

                // For example, lastKnownRows 2, occupied 3 and visibleRows 4 give 4 rows, and the
                // contents are padded to 36 slots.
                int inferredRows = clampRows(Math.max(data.lastKnownRows(), Math.max(data.occupiedRows(), owner.getVisibleRows())));
                ItemStack[] copy = data.copyContents();
                ItemStack[] adjustedContents = new ItemStack[Math.max(copy.length, inferredRows * 9)];
                for (int i = 0; i < copy.length; i++) {
                    adjustedContents[i] = copy[i];
                }

                owner.setDataAndRows(
                        new ChestData(owner.getOwnerUuid(), data.ownerName(), Math.max(data.lastKnownRows(), inferredRows), adjustedContents),
                        inferredRows,
                        owner.isOfflineRecoveryLayout()
                );
                owner.setLoading(false);
            }));
        }
    }

    /**
     * Opens on the viewer's scheduler once the owner's load has finished, so no page is drawn, or
     * committed over the saved chest, before the chest has loaded; a failed load opens nothing.
     */
    private void openWhenLoaded(OwnerChestSession owner, Player viewer, Runnable open) {
        CompletableFuture<ChestData> load = owner.getLoadFuture();
        (load == null ? CompletableFuture.<ChestData>completedFuture(null) : load)
                .whenComplete((data, throwable) -> folia.runEntity(viewer, () -> {
                    if (throwable == null && !shuttingDown && viewer.isOnline()) {
                        open.run();
                    }
                }));
    }

    /**
     * Creates and binds a viewer session on first open, then builds page clampedPage from the
     * current visible rows. Folia gets a fresh mirror each time; classic servers reuse one cached
     * inventory per page.
     */
    private void openViewerPage(Player viewer, OwnerChestSession owner, int pageIndex) {
        ViewerChestSession view = owner.getViewers().get(viewer.getUniqueId());
        if (view == null) {
            view = new ViewerChestSession(viewer.getUniqueId());
            bindViewer(owner, view);
        }

        StorageLayout layout = StorageLayout.forRows(Math.max(1, owner.getVisibleRows()));
        // Out-of-range pages are clamped. For example, page 5 of a two-page layout opens page 1,
        // and a negative index opens page 0.
        int clampedPage = Math.max(0, Math.min(pageIndex, layout.pageCount() - 1));
        Inventory inventory;
        if (folia.isFolia()) {
            inventory = createFoliaMirror(owner, layout.page(clampedPage));
        } else {
            inventory = getOrCreateClassicPage(owner, layout.page(clampedPage));
        }
        view.switchView(clampedPage, inventory);
        // The gate is held, when it is free, only around openInventory. If another viewer holds
        // it, the page still opens without a lease.
        OwnerInteractionGate.Lease navigationLease = owner.getInteractionGate()
                .tryAcquire(viewer.getUniqueId(), view.getSessionToken())
                .orElse(null);
        try {
            viewer.openInventory(inventory);
        } finally {
            if (navigationLease != null) {
                owner.getInteractionGate().release(navigationLease);
            }
        }
    }

    /**
     * Classic page inventories are cached per page index and shared by every viewer of this owner.
     * A cached page gets only its control row redrawn; its storage slots keep what viewers left in
     * them.
     */
    private Inventory getOrCreateClassicPage(OwnerChestSession owner, StorageLayout.Page page) {
        Inventory existing = owner.getClassicPageInventories().get(page.pageIndex());
        if (existing != null) {
            renderControlRow(owner, existing, page);
            return existing;
        }

        String title = titleFor(page);
        ManagedEnderChestHolder holder = new ManagedEnderChestHolder(
                owner.getOwnerUuid(),
                owner.getOwnerName(),
                page.pageIndex(),
                page.pageCount(),
                page.storageOffset(),
                page.storageSlots(),
                page.controlRowStart()
        );
        Inventory inventory = Bukkit.createInventory(holder, page.inventoryRows() * 9, title);
        holder.bindInventory(inventory);
        renderPage(owner, inventory, holder, page);
        owner.getClassicPageInventories().put(page.pageIndex(), inventory);
        return inventory;
    }

    /**
     * Each Folia open gets its own inventory rendered from the session data. Other viewers are
     * brought up to date by refreshOtherViewers after each commit.
     */
    private Inventory createFoliaMirror(OwnerChestSession owner, StorageLayout.Page page) {
        String title = titleFor(page);
        ManagedEnderChestHolder holder = new ManagedEnderChestHolder(
                owner.getOwnerUuid(),
                owner.getOwnerName(),
                page.pageIndex(),
                page.pageCount(),
                page.storageOffset(),
                page.storageSlots(),
                page.controlRowStart()
        );
        Inventory inventory = Bukkit.createInventory(holder, page.inventoryRows() * 9, title);
        holder.bindInventory(inventory);
        renderPage(owner, inventory, holder, page);
        return inventory;
    }

    private void renderPage(OwnerChestSession owner, Inventory inventory, ManagedEnderChestHolder holder, StorageLayout.Page page) {
        ChestData data = owner.getData();
        ItemStack[] stored = data == null ? new ItemStack[0] : data.copyContents();
        // Inventory slot i shows storage index offset + i, as a clone. For example, with offset 45
        // and 54 stored slots, slots 0-8 show indices 45-53 and the rest are emptied.
        for (int inventorySlot = 0; inventorySlot < holder.getStorageCount(); inventorySlot++) {
            int storageIndex = holder.getStorageOffset() + inventorySlot;
            if (storageIndex < stored.length && stored[storageIndex] != null) {
                inventory.setItem(inventorySlot, stored[storageIndex].clone());
            } else {
                inventory.setItem(inventorySlot, null);
            }
        }

        renderControlRow(owner, inventory, page);
    }

    /**
     * Fallback filler with a modern material name, a legacy name and data value, and a blank
     * display name.
     */
    private static ControlItemDefinition fillerFallback() {
        return new ControlItemDefinition(
                "GRAY_STAINED_GLASS_PANE",
                "STAINED_GLASS_PANE",
                7,
                " ",
                Collections.emptyList()
        );
    }

    private void renderControlRow(OwnerChestSession owner, Inventory inventory, StorageLayout.Page page) {
        // Unpaginated pages have no control row, so storage uses every slot.
        if (!page.paginated() || page.controlRowStart() < 0) {
            return;
        }

        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("page", String.valueOf(page.pageIndex() + 1));
        placeholders.put("pages", String.valueOf(page.pageCount()));

        ControlItemDefinition fillerDef = config.getControlItem("filler", fillerFallback());
        // The whole row is filled first; the navigation and info items then overwrite their own
        // slots.
        for (int slot = page.controlRowStart(); slot < page.controlRowStart() + 9; slot++) {
            inventory.setItem(slot, createControlItem(fillerDef, Collections.emptyMap()));
        }

        if (page.hasPrevious()) {
            // The placeholders show the target page. For pageIndex 1 of 3, previous shows 1, info
            // shows 2/3 and next shows 3.
            Map<String, String> prevPlaceholders = new HashMap<>();
            prevPlaceholders.put("page", String.valueOf(page.pageIndex()));
            prevPlaceholders.put("pages", String.valueOf(page.pageCount()));
            ControlItemDefinition prevDef = config.getControlItem(
                    "previous-page",
                    "ARROW",
                    "Previous page"
            );
            inventory.setItem(page.previousSlot(), createControlItem(prevDef, prevPlaceholders));
        }

        ControlItemDefinition infoDef = config.getControlItem(
                "page-info",
                "PAPER",
                "Page {page}/{pages}"
        );
        inventory.setItem(page.pageInfoSlot(), createControlItem(infoDef, placeholders));

        if (page.hasNext()) {
            Map<String, String> nextPlaceholders = new HashMap<>();
            nextPlaceholders.put("page", String.valueOf(page.pageIndex() + 2));
            nextPlaceholders.put("pages", String.valueOf(page.pageCount()));
            ControlItemDefinition nextDef = config.getControlItem(
                    "next-page",
                    "ARROW",
                    "Next page"
            );
            inventory.setItem(page.nextSlot(), createControlItem(nextDef, nextPlaceholders));
        }
    }

    private ItemStack createControlItem(ControlItemDefinition definition,
                                         Map<String, String> placeholders) {
        ItemStack item;
        try {
            // An unknown material yields null, which setItem treats as clearing that slot.
            item = Materials.create(definition.modernMaterialName(), definition.legacyMaterialName(), definition.legacyData());
        } catch (IllegalStateException exception) {
            plugin.getLogger().log(Level.SEVERE, "Unknown control material: " + definition.materialName(), exception);
            return null;
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }

        // Without a codec, each {key} is replaced literally. For example, "Page {page}/{pages}"
        // with page 2 of 3 becomes "Page 2/3".
        TextCodec codec = textCodec;
        if (codec != null) {
            meta.setDisplayName(codec.itemName(definition.name(), placeholders));
            meta.setLore(codec.itemLore(definition.lore(), placeholders));
        } else {
            String resolvedName = definition.name();
            if (placeholders != null) {
                for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                    resolvedName = resolvedName.replace("{" + entry.getKey() + "}", entry.getValue());
                }
            }
            meta.setDisplayName(resolvedName);

            List<String> resolvedLore = new ArrayList<>();
            if (definition.lore() != null) {
                for (String line : definition.lore()) {
                    String resolvedLine = line;
                    if (placeholders != null) {
                        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                            resolvedLine = resolvedLine.replace("{" + entry.getKey() + "}", entry.getValue());
                        }
                    }
                    resolvedLore.add(resolvedLine);
                }
            }
            meta.setLore(resolvedLore);
        }
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Runs inside the cancelled click, so the page still holds its state from before the click.
     * Only previous and next react; filler and info clicks do nothing.
     */
    private void handleControlAction(
            Player viewer,
            OwnerChestSession owner,
            ViewerChestSession currentView,
            ManagedEnderChestHolder holder,
            int clickedSlot
    ) {
        StorageLayout layout = StorageLayout.forRows(Math.max(1, owner.getVisibleRows()));
        StorageLayout.Page currentPage;
        // If the holder's page index no longer fits the current layout, such as after the row
        // count shrank, layout.page rejects it and the click is ignored.
        try {
            currentPage = layout.page(holder.getPageIndex());
        } catch (IllegalArgumentException exception) {
            return;
        }

        boolean isPrev = currentPage.hasPrevious() && clickedSlot == currentPage.previousSlot();
        boolean isNext = currentPage.hasNext() && clickedSlot == currentPage.nextSlot();
        if (!isPrev && !isNext) {
            return;
        }

        Optional<OwnerInteractionGate.Lease> pageLease = beginStorageMutation(owner, currentView);
        if (!pageLease.isPresent()) {
            return;
        }
        OwnerInteractionGate.Lease lease = pageLease.get();
        try {
            // Persist the page being left before switching to the next one
            commitStoragePage(owner, currentView, holder);

            int targetPage = isPrev ? currentPage.pageIndex() - 1 : currentPage.pageIndex() + 1;
            // The target page is clamped to the current layout.
            StorageLayout.Page targetLayout = layout.page(Math.max(0, Math.min(targetPage, layout.pageCount() - 1)));
            Inventory nextInventory = folia.isFolia()
                    ? createFoliaMirror(owner, targetLayout)
                    : getOrCreateClassicPage(owner, targetLayout);
            currentView.switchView(targetLayout.pageIndex(), nextInventory);
            viewer.openInventory(nextInventory);
        } finally {
            owner.getInteractionGate().release(lease);
        }
    }

    private Optional<OwnerInteractionGate.Lease> beginStorageMutation(OwnerChestSession owner, ViewerChestSession view) {
        if (shuttingDown) {
            return Optional.empty();
        }
        // Gives an empty result when the gate refuses the viewer's token.
        return owner.getInteractionGate().tryAcquire(view.getViewerUuid(), view.getSessionToken());
    }

    /**
     * Commits the page only if nothing changed since the click: not shutting down, the lease still
     * current, the same session token, the same view generation, the same inventory and the viewer
     * online. If any check fails, the edit is not written to the data.
     */
    private void finalizeStorageMutation(
            Player viewer,
            OwnerChestSession owner,
            ViewerChestSession view,
            ManagedEnderChestHolder holder,
            Inventory expectedInventory,
            OwnerInteractionGate.Lease lease,
            UUID expectedSessionToken,
            long expectedGeneration
    ) {
        if (shuttingDown) {
            return;
        }
        if (!owner.getInteractionGate().isCurrent(lease)) {
            return;
        }
        if (!expectedSessionToken.equals(view.getSessionToken())) {
            return;
        }
        if (expectedGeneration != view.getViewGeneration()) {
            return;
        }
        if (!view.getCurrentInventory().isPresent() || view.getCurrentInventory().get() != expectedInventory) {
            return;
        }
        if (!viewer.isOnline()) {
            return;
        }

        commitStoragePage(owner, view, holder);
        // Redraws the page's control items against the current layout after the storage edit.
        renderControlRow(
                owner,
                expectedInventory,
                StorageLayout.forRows(Math.max(1, owner.getVisibleRows())).page(holder.getPageIndex())
        );
        // Other viewers are redrawn from the new data; the committing viewer already sees their
        // own edit.
        refreshOtherViewers(owner, view.getViewerUuid());

        // Finishes a close that handleInventoryClose deferred while this commit held the gate.
        if (view.isClosePending()) {
            view.clearClosePending();
            detachViewer(owner, view, viewer.getUniqueId());
            queueSave(owner.getOwnerUuid());
        }
    }

    /**
     * Copies the stored contents, overlays this page's storage slots at the holder's offset, and
     * stores the result with a row count that never decreases, padded to whole rows. Then the
     * revision is incremented.
     */
    private void commitStoragePage(OwnerChestSession owner, ViewerChestSession currentView, ManagedEnderChestHolder holder) {
        Inventory currentInventory = currentView.getCurrentInventory().orElse(null);
        if (currentInventory == null) {
            return;
        }

        ChestData existing = owner.getData();
        int requiredStorage = holder.getStorageOffset() + holder.getStorageCount();
        ItemStack[] source = existing == null ? new ItemStack[0] : existing.copyContents();
        ItemStack[] merged = new ItemStack[Math.max(source.length, requiredStorage)];
        for (int i = 0; i < source.length; i++) {
            merged[i] = source[i];
        }

        for (int slot = 0; slot < holder.getStorageCount(); slot++) {
            ItemStack item = currentInventory.getItem(slot);
            merged[holder.getStorageOffset() + slot] = item == null ? null : item.clone();
        }

        // For example, an item in page slot 8 at offset 45 lands at index 53, and occupiedRowsOf
        // gives (53 + 9) / 9 = 6 rows.
        int derivedLastKnownRows = Math.max(
                existing == null ? 0 : existing.lastKnownRows(),
                Math.max(owner.getVisibleRows(), occupiedRowsOf(merged))
        );
        ItemStack[] normalized = new ItemStack[Math.max(merged.length, derivedLastKnownRows * 9)];
        for (int i = 0; i < merged.length; i++) {
            normalized[i] = merged[i];
        }

        owner.setDataAndRows(
                new ChestData(owner.getOwnerUuid(), owner.getOwnerName(), derivedLastKnownRows, normalized),
                owner.getVisibleRows(),
                owner.isOfflineRecoveryLayout()
        );
        owner.incrementRevision();
    }

    private void refreshOtherViewers(OwnerChestSession owner, UUID excludedViewer) {
        ChestData data = owner.getData();
        if (data == null) {
            return;
        }

        for (Map.Entry<UUID, ViewerChestSession> entry : owner.getViewers().entrySet()) {
            if (entry.getKey().equals(excludedViewer)) {
                continue;
            }
            refreshViewerMirror(owner, entry.getValue());
        }
    }

    /**
     * The layout, page, token and generation are captured now. The redraw runs on that viewer's
     * scheduler and only if their view still shows the same inventory.
     */
    private void refreshViewerMirror(OwnerChestSession owner, ViewerChestSession view) {
        Player viewerPlayer = Bukkit.getPlayer(view.getViewerUuid());
        if (viewerPlayer == null || !viewerPlayer.isOnline()) {
            return;
        }

        Inventory inventory = view.getCurrentInventory().orElse(null);
        if (inventory == null || !(inventory.getHolder() instanceof ManagedEnderChestHolder)) {
            return;
        }

        ManagedEnderChestHolder holder = (ManagedEnderChestHolder) inventory.getHolder();
        StorageLayout layout = StorageLayout.forRows(Math.max(1, owner.getVisibleRows()));
        int clampedPage = Math.max(0, Math.min(holder.getPageIndex(), layout.pageCount() - 1));
        UUID expectedToken = view.getSessionToken();
        long expectedGeneration = view.getViewGeneration();
        folia.runEntity(viewerPlayer, () -> {
            if (!expectedToken.equals(view.getSessionToken()) || expectedGeneration != view.getViewGeneration()) {
                return;
            }
            Inventory currentInventory = view.getCurrentInventory().orElse(null);
            if (currentInventory != inventory) {
                return;
            }
            renderPage(owner, inventory, holder, layout.page(clampedPage));
        });
    }

    private void queueSave(UUID ownerUuid) {
        OwnerChestSession owner = owners.get(ownerUuid);
        if (owner == null) {
            return;
        }

        // A null snapshot means no data is loaded, so an owner whose chest never loaded is not
        // saved.
        ChestData snapshot = snapshotOwner(owner);
        if (snapshot == null) {
            return;
        }

        try {
            persistence.save(snapshot);
        } catch (Exception exception) {
            plugin.getLogger().log(Level.SEVERE, "Failed to save chest for " + ownerUuid, exception);
        }
    }

    /**
     * Builds a new ChestData from the current one's fields and copyContents().
     */
    private ChestData snapshotOwner(OwnerChestSession owner) {
        ChestData current = owner.getData();
        if (current == null) {
            return null;
        }

        return new ChestData(
                current.ownerUuid(),
                current.ownerName(),
                current.lastKnownRows(),
                current.copyContents()
        );
    }

    private void detachViewer(OwnerChestSession owner, ViewerChestSession view, UUID viewerUuid) {
        // Clearing the flag stops a later commit from detaching and saving a second time.
        view.clearClosePending();
        unbindViewer(owner, viewerUuid);
    }

    private String closeState(ViewerChestSession view) {
        return view.isClosePending() ? "pending" : "open";
    }

    private String titleFor(StorageLayout.Page page) {
        // The codec formats the title when present. Otherwise the template's {page} and {pages}
        // are replaced, and an empty or null template falls back to a built-in title; for example,
        // page index 0 of 2 shows 1/2.
        String template = config.getInventoryTitleTemplate();
        TextCodec codec = textCodec;
        if (codec != null) {
            return codec.inventoryTitle(template, page.pageIndex() + 1, page.pageCount());
        }
        if (template == null || template.isEmpty()) {
            return "Better Ender Chest (Page " + (page.pageIndex() + 1) + "/" + page.pageCount() + ")";
        }
        return template
                .replace("{page}", String.valueOf(page.pageIndex() + 1))
                .replace("{pages}", String.valueOf(page.pageCount()));
    }

    /**
     * Every row count stored or rendered passes through this clamp to 1..54.
     */
    private int clampRows(int rows) {
        return Math.max(1, Math.min(54, rows));
    }

    /**
     * Counts rows up to and including the last non-null slot. For example, last slot 8 gives 1,
     * last slot 9 gives 2, and an empty array gives 0.
     */
    private static int occupiedRowsOf(ItemStack[] contents) {
        int lastSlot = -1;
        for (int i = 0; i < contents.length; i++) {
            if (contents[i] != null) {
                lastSlot = i;
            }
        }
        if (lastSlot < 0) {
            return 0;
        }
        return ((lastSlot + 9) / 9);
    }

    /**
     * Returns an empty name when the action is null or reading it throws, so the caller never
     * compares against null.
     */
    private static String actionName(InventoryClickEvent event) {
        try {
            InventoryAction action = event.getAction();
            return action == null ? "" : action.name();
        } catch (Exception ignored) {
            return "";
        }
    }
}
