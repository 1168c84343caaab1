/*
 * Answers permission checks for players: whether they may use the chest, whether they have admin
 * rights, and how many storage rows the configured tiers grant them.
 */
package io.garvitor.betterenderchest.service;

import io.garvitor.betterenderchest.config.BetterEnderChestConfig;
import io.garvitor.betterenderchest.config.StorageTier;

import org.bukkit.entity.Player;

public class PermissionService {

    private static final String USE_PERMISSION = "betterenderchest.use";
    private static final String ADMIN_PERMISSION = "betterenderchest.admin";

    private final BetterEnderChestConfig config;

    public PermissionService(BetterEnderChestConfig config) {
        this.config = config;
    }

    public boolean canUse(Player player) {
        // Either the plugin's own node or the plain enderchest node grants use.
        return player.hasPermission(USE_PERMISSION) || player.hasPermission("enderchest.use");
    }

    public boolean canAdmin(Player player) {
        // Any one of the three nodes, or operator status, grants admin rights.
        return player.hasPermission(ADMIN_PERMISSION)
                || player.hasPermission("enderchest.admin")
                || player.hasPermission("enderchest.admin.lol")
                || player.isOp();
    }

    /**
     * Starts from the default and keeps the largest row count among the tiers the player holds;
     * with a default of 3 and held tiers of 4 and 6 the result is 6, while a tier below the
     * default never lowers it.
     */
    public int getStorageRows(Player player) {
        int rows = config.getStorageDefaultRows();

        for (StorageTier tier : config.getStorageTiers()) {
            if (player.hasPermission(tier.permission())) {
                rows = Math.max(rows, tier.rows());
            }
        }

        return rows;
    }
}
