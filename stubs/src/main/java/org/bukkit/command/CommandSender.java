// Stand-in for the Bukkit API (stubs/): not the real server.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    String getName();

    boolean isOp();

    boolean hasPermission(String name);

    boolean isPermissionSet(String name);
}
