/*
 * Opens another player's chest for an admin, resolving the typed name first to an online player
 * and then to an offline one. onCommand checks that the sender is a player, then the admin
 * permission, then that there is exactly one argument. Only then does it resolve the owner and
 * hand the UUID and name to the EnderChestService. Each refusal sends a configurable message and
 * stops, and onTabComplete applies the same admin check before offering online names.
 */
package io.garvitor.betterenderchest.command;

import io.garvitor.betterenderchest.BetterEnderChestPlugin;
import io.garvitor.betterenderchest.service.EnderChestService;
import io.garvitor.betterenderchest.text.TextBridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/**
 * Handles /ecadmin &lt;player&gt;: an admin opens another player's chest, online or offline.
 */
public final class EnderChestAdminCommand implements CommandExecutor, TabExecutor {

    private final BetterEnderChestPlugin plugin;

    public EnderChestAdminCommand(BetterEnderChestPlugin plugin) {
        this.plugin = plugin;
    }

    private TextBridge texts() {
        return plugin.getTextBridge();
    }

    /**
     * Prefers the configured text for the key; a missing or empty entry falls back to the built-in
     * text, so blanking a message in the config cannot silence it.
     */
    private String message(String key, String fallback) {
        String source = plugin.getPluginConfig().getMessageSource(key);
        return source == null || source.isEmpty() ? fallback : source;
    }

    /**
     * Always returns true, so Bukkit never prints the plugin.yml usage text; each refusal sends
     * its own message instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The chest opens as an inventory window for the sender, so the console and command blocks
        // are refused.
        if (!(sender instanceof Player)) {
            texts().send(sender, message("players-only", "&cOnly players can use this command!"));
            return true;
        }

        Player viewer = (Player) sender;
        // Permission is checked before the argument count, so a non-admin gets the no-permission
        // message even for a malformed call.
        if (!plugin.getPermissionService().canAdmin(viewer)) {
            texts().send(sender, message("no-permission", "&cYou don't have permission to use this command!"));
            return true;
        }

        if (args.length != 1) {
            // The label is the alias as typed, so the usage line repeats whichever alias was used.
            texts().send(sender, message("ecadmin-usage", "&cUsage: /{label} <player>"),
                    Map.of("label", label));
            return true;
        }

        // An online player is matched by exact name; otherwise the name is looked up as an offline
        // player, who must have played before or have a stored chest.
        Player online = Bukkit.getPlayerExact(args[0]);
        UUID ownerUuid;
        String ownerName;
        if (online != null) {
            ownerUuid = online.getUniqueId();
            ownerName = online.getName();
        } else {
            // getOfflinePlayer returns an object even for a name that never joined, so the two
            // checks below are what reject an unknown name.
            OfflinePlayer offline = Bukkit.getOfflinePlayer(args[0]);
            if (!offline.hasPlayedBefore() && !plugin.getChestRepository().exists(offline.getUniqueId())) {
                texts().send(sender, message("player-not-found", "&cPlayer {player} was not found."),
                        Map.of("player", args[0]));
                return true;
            }
            ownerUuid = offline.getUniqueId();
            // A name the server has never seen can have no stored name, so the typed one is used
            // instead.
            ownerName = offline.getName() == null ? args[0] : offline.getName();
        }

        // Only the shutting-down result is reported here; every other result sends nothing from
        // this command.
        if (plugin.getEnderChestService().openAdminChest(viewer, ownerUuid, ownerName) == EnderChestService.OpenResult.SHUTTING_DOWN) {
            texts().send(sender, message("shutting-down", "&cEnder chests are unavailable while the server shuts down."));
        }
        return true;
    }

    /**
     * Offers the names of online players that start with the typed prefix, to admins only.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length != 1 || !(sender instanceof Player)
                || !plugin.getPermissionService().canAdmin((Player) sender)) {
            return Collections.emptyList();
        }
        // Both sides are lowered with Locale.ROOT, so matching ignores case the same way on any
        // server locale, while names are offered in their own case.
        String prefix = args[0].toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(prefix)) {
                result.add(player.getName());
            }
        }
        return result;
    }
}
