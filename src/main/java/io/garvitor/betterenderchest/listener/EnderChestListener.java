/*
 * Forwards click, drag, close and quit events to the EnderChestService, which is looked up from
 * the plugin on every event. The handlers use Bukkit's default priority and do not set
 * ignoreCancelled, so the service also receives events that another listener has cancelled.
 */
package io.garvitor.betterenderchest.listener;

import io.garvitor.betterenderchest.BetterEnderChestPlugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Hands inventory and quit events to the EnderChestService, which ignores inventories that are not
 * its own.
 */
public final class EnderChestListener implements Listener {

    private final BetterEnderChestPlugin plugin;

    public EnderChestListener(BetterEnderChestPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        plugin.getEnderChestService().handleInventoryClick(event);
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        plugin.getEnderChestService().handleInventoryDrag(event);
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        plugin.getEnderChestService().handleInventoryClose(event);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        plugin.getEnderChestService().handleViewerQuit(event);
    }
}
