/*
 * Handles /betterenderchest. With no arguments it prints a version header, plus the reload entry
 * for admins. "reload" re-reads the config for admins, and anything else gets an
 * unknown-subcommand message. Message text comes from the config's messages section, falling back
 * to built-in defaults. It is sent through the plugin's TextBridge, with placeholders such as
 * {version} filled in.
 */
package io.garvitor.betterenderchest.command;

import io.garvitor.betterenderchest.BetterEnderChestPlugin;
import io.garvitor.betterenderchest.text.TextBridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;

public final class BetterEnderChestMainCommand implements CommandExecutor, TabExecutor {

    private final BetterEnderChestPlugin plugin;

    public BetterEnderChestMainCommand(BetterEnderChestPlugin plugin) {
        this.plugin = plugin;
    }

    private TextBridge texts() {
        return plugin.getTextBridge();
    }

    /**
     * getMessageSource returns "" for a missing key, so both missing and explicitly empty entries
     * fall back to the built-in text.
     */
    private String message(String key, String fallback) {
        String source = plugin.getPluginConfig().getMessageSource(key);
        return source == null || source.isEmpty() ? fallback : source;
    }

    private boolean canUse(CommandSender sender) {
        return sender.hasPermission("betterenderchest.use");
    }

    /**
     * Either admin permission node, or operator status alone, grants admin access.
     */
    private boolean canAdmin(CommandSender sender) {
        return sender.hasPermission("betterenderchest.admin")
                || sender.hasPermission("enderchest.admin")
                || sender.isOp();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Admins pass this gate even without the use permission.
        if (!canUse(sender) && !canAdmin(sender)) {
            texts().send(sender, message("no-permission", "&cYou don't have permission to use this command!"));
            return true;
        }

        if (args.length == 0) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("version", plugin.getDescription().getVersion());
            texts().send(sender,
                    message("bec-header", "<green>BetterEnderChest <white>v{version}</white> by <yellow>Nimbus Works</yellow></green>"),
                    placeholders);
            if (canAdmin(sender)) {
                texts().send(sender, message("bec-reload-entry", "<yellow>reload</yellow> <gray>- <white>Reload the configuration</white></gray>"));
            }
            return true;
        }

        // Only an exact single argument matches; "reload extra" falls through to the
        // unknown-subcommand message.
        if (args.length == 1 && "reload".equalsIgnoreCase(args[0])) {
            if (!canAdmin(sender)) {
                texts().send(sender, message("no-permission", "&cYou don't have permission to use this command!"));
                return true;
            }
            plugin.reloadConfigValues();
            texts().send(sender, message("bec-reloaded", "<green>Configuration reloaded.</green>"));
            return true;
        }

        texts().send(sender, message("bec-unknown-subcommand", "<red>Unknown subcommand. Use /betterenderchest for help.</red>"));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Case-insensitive prefix match: typing "RE" offers "reload" to admins. Non-admins get an
        // empty list, and later arguments get no suggestions.
        if (args.length == 1) {
            List<String> options = new ArrayList<>();
            if (canAdmin(sender)) {
                options.add("reload");
            }
            String prefix = args[0].toLowerCase(Locale.ROOT);
            List<String> result = new ArrayList<>();
            for (String option : options) {
                if (option.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                    result.add(option);
                }
            }
            return result;
        }
        return Collections.emptyList();
    }
}
