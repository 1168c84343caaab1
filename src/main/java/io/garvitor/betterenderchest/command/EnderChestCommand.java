/*
 * Opens the sender's own chest. The sender must be a player holding either the use or the admin
 * permission, and the EnderChestService does the opening; its shutting-down result is the only one
 * reported.
 */
package io.garvitor.betterenderchest.command;

import io.garvitor.betterenderchest.BetterEnderChestPlugin;
import io.garvitor.betterenderchest.service.EnderChestService;
import io.garvitor.betterenderchest.service.PermissionService;
import io.garvitor.betterenderchest.text.TextBridge;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * Handles /ec and /enderchest: a player opens their own chest.
 */
public final class EnderChestCommand implements CommandExecutor, TabExecutor {

    private final BetterEnderChestPlugin plugin;

    public EnderChestCommand(BetterEnderChestPlugin plugin) {
        this.plugin = plugin;
    }

    private TextBridge texts() {
        return plugin.getTextBridge();
    }

    /**
     * A missing or empty configured message falls back to the built-in text.
     */
    private String message(String key, String fallback) {
        String source = plugin.getPluginConfig().getMessageSource(key);
        return source == null || source.isEmpty() ? fallback : source;
    }

    /**
     * Always returns true, so Bukkit never prints the plugin.yml usage for these commands.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Refused for the console and command blocks, since the chest is shown as a window to the
        // sender.
        if (!(sender instanceof Player)) {
            texts().send(sender, message("players-only", "&cOnly players can use this command!"));
            return true;
        }

        Player player = (Player) sender;
        PermissionService permissions = plugin.getPermissionService();
        // Admins may open their chest without the use permission, as with the main command.
        if (!permissions.canUse(player) && !permissions.canAdmin(player)) {
            texts().send(sender, message("no-permission", "&cYou don't have permission to use this command!"));
            return true;
        }

        // Any result other than shutting down sends nothing here.
        if (plugin.getEnderChestService().openOwnChest(player) == EnderChestService.OpenResult.SHUTTING_DOWN) {
            texts().send(sender, message("shutting-down", "&cEnder chests are unavailable while the server shuts down."));
        }
        return true;
    }

    /**
     * The command takes no arguments, so nothing is offered.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return Collections.emptyList();
    }
}
