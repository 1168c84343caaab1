// Stand-in for the Bukkit API (stubs/): not the real server.
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

/** A command declared in a plugin.yml. */
public final class PluginCommand extends Command {
    private final Plugin plugin;
    private final List<String> aliases;
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, List<String> aliases, String usage, Plugin plugin) {
        super(name);
        this.aliases = List.copyOf(aliases);
        this.usage = usage;
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /** Runs the executor; when it returns false, sends the plugin.yml usage. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        // No executor means failure here; Bukkit uses the owning plugin as the default executor.
        boolean ok = executor != null && executor.onCommand(sender, this, label, args);
        if (!ok && usage != null) {
            sender.sendMessage(usage.replace("<command>", label));
        }
        return ok;
    }

    /** The completer's (or a completing executor's) answer; null when there is none. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter tab = completer != null ? completer : executor instanceof TabCompleter t ? t : null;
        return tab == null ? null : tab.onTabComplete(sender, this, alias, args);
    }
}
