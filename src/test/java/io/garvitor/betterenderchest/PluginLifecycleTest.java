/*
 * Covers the plugin's lifecycle and configuration. A first start writes the default config and
 * registers the commands, and disabling flushes an open chest. The main command shows its version
 * and help and reloads the config. An old or out-of-range config is migrated, clamped and written
 * back before tier sizes are chosen.
 */
package io.garvitor.betterenderchest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class PluginLifecycleTest extends StandInTestSupport {

    /**
     * Assumes at least one console message; it is only called after a command that replies.
     */
    private String lastConsoleMessage() {
        List<String> messages = server.console().messages();
        return plain(messages.get(messages.size() - 1));
    }

    @Test
    void enablesWithDefaultConfigAndAllFourCommandsThenDisables() throws Exception {
        start(false);
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFolder().resolve("config.yml").toFile());
        // The default config written on first start holds three rows.
        assertEquals(3, config.getInt("storage.default-rows", -1));

        // The three chest commands refuse the console, while the main command answers it with its
        // version line.
        for (String command : List.of("ec", "enderchest", "ecadmin Alice")) {
            run("console " + command);
            assertEquals("Only players can use this command!", lastConsoleMessage());
        }
        run("console betterenderchest");
        assertTrue(server.console().messages().stream().anyMatch(m -> plain(m).startsWith("BetterEnderChest v")));

        // Disabling flushes an open chest, which shows that onDisable ran.
        run("join Alice", "cmd Alice ec");
        awaitTop("Alice");
        run("click Alice 4 DIAMOND 2");
        // Two ticks let the click be committed before the stop.
        server.waitTicks(2);
        server.stop();
        server = null;
        assertEquals("DIAMOND x2", describe(storedItem("Alice", 4)));
    }

    @Test
    void mainCommandShowsVersionReloadsAndRefuses() throws Exception {
        start(false);
        // The version is read from the built plugin.yml, so the expected line follows whatever
        // version it holds.
        String version = YamlConfiguration.loadConfiguration(new File("target/classes/plugin.yml")).getString("version");
        assertTrue(version.matches("\\d+\\.\\d+\\.\\d+.*"), version);

        run("join Bob", "op Bob", "cmd Bob betterenderchest");
        List<String> bob = player("Bob").messages();
        assertEquals("BetterEnderChest v" + version + " by Nimbus Works", plain(bob.get(0)));
        assertEquals("reload - Reload the configuration", plain(bob.get(1)));

        Path configFile = dataFolder().resolve("config.yml");
        // Swapping the title template and reloading makes the next window titled Vault 1.
        Files.writeString(configFile, Files.readString(configFile)
                .replace("Better Ender Chest (Page {page}/{pages})", "Vault {page}"));
        // The subcommand matches regardless of case.
        run("cmd Bob betterenderchest RELOAD");
        assertEquals("Configuration reloaded.", plain(bob.get(bob.size() - 1)));
        run("cmd Bob ec");
        awaitTop("Bob");
        assertEquals("Vault 1", server.title(top("Bob")));

        run("join Carol", "cmd Carol betterenderchest", "cmd Carol betterenderchest reload",
                "cmd Carol betterenderchest reload now", "perm Carol betterenderchest.use false",
                "cmd Carol betterenderchest");
        List<String> carol = player("Carol").messages();
        // Carol, without op, sees the version line and is refused reload. The extra word gets the
        // unknown-subcommand reply, and once the use permission is removed she is refused the bare
        // command too.
        assertEquals(List.of(
                "BetterEnderChest v" + version + " by Nimbus Works",
                "You don't have permission to use this command!",
                "Unknown subcommand. Use /betterenderchest for help.",
                "You don't have permission to use this command!"), carol.stream().map(StandInTestSupport::plain).toList());
    }

    @Test
    void configIsMigratedClampedAndWrittenBackAndTheLargestTierWins() throws Exception {
        Files.createDirectories(dataFolder());
        // The old enderchest.rows key of 9 moves to storage.default-rows and is clamped to 6. The
        // -5 save interval becomes 300, and the tier rows 60 and 0 become 54 and 1.
        Files.writeString(dataFolder().resolve("config.yml"), String.join("\n",
                "enderchest:",
                "  rows: 9",
                "  save-interval-seconds: -5",
                "storage:",
                "  tiers:",
                "    mvp:",
                "      rows: 60",
                "    elite:",
                "      rows: 0",
                ""));
        start(false);

        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFolder().resolve("config.yml").toFile());
        assertFalse(config.contains("enderchest.rows"));
        assertEquals(6, config.getInt("storage.default-rows", -1));
        assertEquals(54, config.getInt("storage.tiers.mvp.rows", -1));
        assertEquals(1, config.getInt("storage.tiers.elite.rows", -1));
        assertEquals(300, config.getInt("enderchest.save-interval-seconds", -1));

        // A tier below the default never lowers it; of the tiers held, the largest wins.
        run("join Dana", "perm Dana betterenderchest.rows.elite", "cmd Dana ec",
                "join Eve", "perm Eve betterenderchest.rows.elite", "perm Eve betterenderchest.rows.mvp", "cmd Eve ec");
        // Dana's elite tier of 1 row is below the default of 6, so she gets 6 × 9 = 54 slots on
        // one page.
        assertEquals(54, awaitTop("Dana").getSize());
        assertEquals("Better Ender Chest (Page 1/1)", server.title(top("Dana")));
        awaitTop("Eve");
        // Eve holds both elite and mvp, so the 54 rows win and split into ceil(54 / 5) = 11 pages.
        assertEquals("Better Ender Chest (Page 1/11)", server.title(top("Eve")));
    }
}
