// Stand-in for the Bukkit API (stubs/): not the real server.
package org.bukkit.command;

public interface TabExecutor extends TabCompleter, CommandExecutor {
}
