package io.garvitor.betterenderchest;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

/**
 * Runs the built plugin (target/classes, with its plugin.yml) on the stand-in server in a fresh
 * folder, as a server would load it, and drives it with console lines.
 */
abstract class StandInTestSupport {

    @TempDir
    Path folder;

    StandInServer server;

    Plugin plugin;

    void start(boolean folia) {
        server = StandInServer.start(folder, folia);
        plugin = server.loadPlugin(Path.of("target", "classes"));
    }

    void restart() {
        server.stop();
        // Starts again in the same folder, so files the plugin saved carry over. This restart is
        // always in non-Folia mode, whatever the first start used.
        start(false);
    }

    @AfterEach
    void stopServer() {
        // Null when the test failed before start, or when start itself threw.
        if (server != null) {
            server.stop();
        }
    }

    void run(String... lines) {
        for (String line : lines) {
            server.execute(line);
        }
    }

    StandInPlayer player(String name) {
        return server.player(name);
    }

    Inventory top(String name) {
        return player(name).openTop();
    }

    /** Lets ticks pass until the condition holds, for work that the plugin finishes asynchronously. */
    void await(String what, BooleanSupplier condition) {
        // Checks before each tick, so a condition already met costs no wait; after 200 ticks the
        // test fails.
        for (int tick = 0; tick < 200; tick++) {
            if (condition.getAsBoolean()) {
                return;
            }
            server.waitTicks(1);
        }
        fail("timed out waiting for " + what);
    }

    /** Waits for the player's chest window, which opens once the chest has loaded. */
    Inventory awaitTop(String name) {
        await(name + "'s chest", () -> top(name) != null);
        return top(name);
    }

    Path dataFolder() {
        return folder.resolve("plugins").resolve("BetterEnderChest");
    }

    File chestFile(String owner) {
        // The name-based UUID that offline-mode servers derive from a player's name; chest files
        // are named by it.
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + owner).getBytes(StandardCharsets.UTF_8));
        return dataFolder().resolve("enderchests").resolve(uuid + ".yml").toFile();
    }

    ItemStack storedItem(String owner, int slot) {
        File file = chestFile(owner);
        return file.isFile() ? YamlConfiguration.loadConfiguration(file).getItemStack("contents." + slot) : null;
    }

    static String describe(ItemStack item) {
        return item == null ? "empty" : item.getType() + " x" + item.getAmount();
    }

    static String plain(String text) {
        // Drops each section sign with the character after it, so assertions compare text without
        // colour codes.
        return text.replaceAll("\u00A7.", "");
    }
}
