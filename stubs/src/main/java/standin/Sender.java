// Stand-in for the Bukkit API (stubs/): not the real server.
package standin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.command.CommandSender;

/** What players and the console share: printed, recorded messages and permission checks. */
public abstract class Sender implements CommandSender {
    final StandInServer server;
    private final List<String> messages = new CopyOnWriteArrayList<>();

    Sender(StandInServer server) {
        this.server = server;
    }

    abstract String tag();

    abstract Map<String, Boolean> nodes();

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[" + tag() + "] " + message);
    }

    /** Every message this sender received, oldest first. */
    public List<String> messages() {
        return messages;
    }

    @Override
    public boolean hasPermission(String name) {
        return server.hasPermission(name, isOp(), nodes());
    }

    @Override
    public boolean isPermissionSet(String name) {
        return server.isPermissionSet(name, isOp(), nodes());
    }
}
