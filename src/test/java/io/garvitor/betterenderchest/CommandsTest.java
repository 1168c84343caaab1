/*
 * Drives the two chest commands through the test server. Players open their own chest under either
 * command name, and an admin opens an online and then an offline owner's chest and sees it again
 * after a restart. Each refusal sends its message, and admin tab completion is limited to admins.
 */
package io.garvitor.betterenderchest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class CommandsTest extends StandInTestSupport {

    /**
     * Returns an empty string when nothing was sent, so the assertion fails on the text instead of
     * with an index error.
     */
    private String lastMessage(String name) {
        List<String> messages = player(name).messages();
        return messages.isEmpty() ? "" : plain(messages.get(messages.size() - 1));
    }

    @Test
    void ecAndItsAliasOpenTheOwnChest() {
        start(false);
        run("join Alice", "cmd Alice ec");
        assertEquals("Better Ender Chest (Page 1/1)", server.title(awaitTop("Alice")));
        run("close Alice", "cmd Alice enderchest");
        // The default three rows give 3 × 9 = 27 slots.
        assertEquals(27, awaitTop("Alice").getSize());
    }

    @Test
    void adminOpensAnOnlineAndAnOfflineOwnersChest() {
        start(false);
        // The mvp tier gives Alice a two-page chest, and her diamonds sit in slot 0 before Bob
        // opens it.
        run("join Alice", "perm Alice betterenderchest.rows.mvp", "cmd Alice ec", "click Alice 0 DIAMOND 5",
                "join Bob", "op Bob", "cmd Bob ecadmin Alice");
        // Opening is not immediate, so the view is awaited.
        await("Bob's view", () -> top("Bob") != null);
        assertEquals("Better Ender Chest (Page 1/2)", server.title(top("Bob")));
        assertEquals("DIAMOND x5", describe(top("Bob").getItem(0)));

        // After Alice quits, the same command takes the offline path and still shows Bob's gold
        // ingots in slot 1.
        run("click Bob 1 GOLD_INGOT 2", "close Bob", "quit Alice", "cmd Bob ecadmin Alice");
        await("Bob's offline view", () -> top("Bob") != null);
        assertEquals("Better Ender Chest (Page 1/2)", server.title(top("Bob")));
        assertEquals("GOLD_INGOT x2", describe(top("Bob").getItem(1)));
        run("close Bob");

        restart();
        run("join Bob", "op Bob", "cmd Bob ecadmin Alice");
        await("Bob's view after a restart", () -> top("Bob") != null);
        assertEquals("Better Ender Chest (Page 1/2)", server.title(top("Bob")));
        assertEquals("DIAMOND x5", describe(top("Bob").getItem(0)));
    }

    @Test
    void refusesConsolePlayersWithoutPermissionBadUsageAndUnknownPlayers() {
        start(false);
        run("console ec");
        assertEquals("Only players can use this command!", plain(server.console().messages().get(0)));

        run("join Carol", "perm Carol betterenderchest.use false", "cmd Carol ec");
        assertEquals("You don't have permission to use this command!", lastMessage("Carol"));
        run("cmd Carol ecadmin Carol");
        assertEquals("You don't have permission to use this command!", lastMessage("Carol"));

        run("join Bob", "op Bob", "cmd Bob ecadmin");
        assertEquals("Usage: /ecadmin <player>", lastMessage("Bob"));
        // Nobody has neither played nor a chest file, so the lookup is refused.
        run("cmd Bob ecadmin Nobody");
        assertEquals("Player Nobody was not found.", lastMessage("Bob"));
        // Two ticks pass so that a window opened late would still show up.
        server.waitTicks(2);
        assertNull(top("Bob"));
        assertNull(top("Carol"));
    }

    @Test
    void adminTabCompletesOnlinePlayersForAdminsOnly() {
        start(false);
        run("join Alice", "join Bob", "op Bob", "join Carol");
        assertEquals(List.of("Alice"), server.tabComplete("Bob", "ecadmin A"));
        assertEquals(List.of(), server.tabComplete("Carol", "ecadmin A"));
    }
}
