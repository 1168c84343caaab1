/*
 * Checks that a chest survives a restart with its items on their pages, and that the auto-save
 * writes a chest that is still open. It also checks that a file which fails to parse opens
 * nothing, while a later open reads the file again.
 */
package io.garvitor.betterenderchest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.util.stream.IntStream;

import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

class PersistenceTest extends StandInTestSupport {

    @Test
    void storedItemsComeBackAfterARestartOnTheirPages() {
        start(false);
        // On page 1, diamonds go in slot 0 and cobblestone fills slots 9 to 44; on page 2, stone
        // goes in slot 2.
        run("join Alice", "perm Alice betterenderchest.rows.mvp", "cmd Alice ec",
                "click Alice 0 DIAMOND 5",
                "drag Alice COBBLESTONE 64 " + String.join(" ", IntStream.range(9, 45).mapToObj(String::valueOf).toList()),
                "click Alice 53", "click Alice 2 STONE 7", "close Alice");
        // Page 2's slot 2 is slot 45 + 2 = 47 of the stored chest, so its presence shows the close
        // was saved.
        await("the saved chest", () -> storedItem("Alice", 47) != null);
        restart();

        // Bob's chest warms the server up first, so Alice's load is the slow part of her first open.
        run("join Bob", "cmd Bob ec", "close Bob", "join Alice", "perm Alice betterenderchest.rows.mvp", "cmd Alice ec");
        Inventory first = awaitTop("Alice");
        assertEquals("DIAMOND x5", describe(first.getItem(0)));
        // Taking one item keeps the others, on this page and the next.
        run("click Alice 0", "close Alice", "cmd Alice ec", "click Alice 53");
        assertEquals("STONE x7", describe(top("Alice").getItem(2)));
        run("click Alice 45");
        // Slot 0 stays empty after the reopen, so the take was saved.
        assertNull(top("Alice").getItem(0));
    }

    @Test
    void autoSaveWritesAnOpenChestWithoutAClose() throws Exception {
        Files.createDirectories(dataFolder());
        // A one-second save interval lets the auto-save run while the chest is still open.
        Files.writeString(dataFolder().resolve("config.yml"), "enderchest:\n  save-interval-seconds: 1\n");
        start(false);
        run("join Alice", "cmd Alice ec");
        awaitTop("Alice");
        run("click Alice 3 IRON_INGOT 4");
        await("the auto-save", () -> storedItem("Alice", 3) != null);
        assertEquals("IRON_INGOT x4", describe(storedItem("Alice", 3)));
    }

    @Test
    void aChestThatFailsToLoadOpensNothingAndIsReadAgainOnTheNextOpen() throws Exception {
        start(false);
        run("join Alice", "cmd Alice ec");
        awaitTop("Alice");
        run("click Alice 0 DIAMOND 5", "close Alice");
        await("the saved chest", () -> storedItem("Alice", 0) != null);
        // The good file is kept so it can be written back once the failed open has been seen.
        String saved = Files.readString(chestFile("Alice").toPath());
        restart();

        // Unparseable YAML makes the load fail, so no window opens.
        Files.writeString(chestFile("Alice").toPath(), "contents: [unclosed\n");
        run("join Alice", "cmd Alice ec", "wait 5");
        assertNull(top("Alice"));
        // Once the file reads again, the next open loads it instead of keeping the failed load.
        Files.writeString(chestFile("Alice").toPath(), saved);
        run("cmd Alice ec");
        assertEquals("DIAMOND x5", describe(awaitTop("Alice").getItem(0)));
    }
}
