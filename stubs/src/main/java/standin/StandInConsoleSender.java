// Stand-in for the Bukkit API (stubs/): not the real server.
package standin;

import java.util.Map;
import org.bukkit.command.ConsoleCommandSender;

/** The console: an operator with no nodes of its own. */
public final class StandInConsoleSender extends Sender implements ConsoleCommandSender {
    StandInConsoleSender(StandInServer server) {
        super(server);
    }

    @Override
    String tag() {
        return "console";
    }

    @Override
    Map<String, Boolean> nodes() {
        return Map.of();
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean isOp() {
        return true;
    }
}
