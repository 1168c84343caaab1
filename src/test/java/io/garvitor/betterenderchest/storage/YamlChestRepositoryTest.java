/*
 * Checks how YamlChestRepository handles a chest file that is absent or broken. With no file, load
 * gives null and exists is false; with unparseable YAML, the file exists but load throws
 * ChestStorageException.
 */
package io.garvitor.betterenderchest.storage;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class YamlChestRepositoryTest {

    @TempDir
    Path folder;

    @Test
    void aMissingFileLoadsAsNothingSavedAndACorruptOneFails() throws Exception {
        YamlChestRepository repository = new YamlChestRepository(Logger.getLogger("test"), folder.resolve("enderchests"));
        UUID owner = UUID.randomUUID();
        assertNull(repository.load(owner, "Alice"));
        assertFalse(repository.exists(owner));

        Files.createDirectories(folder.resolve("enderchests"));
        // The unclosed flow sequence makes the text invalid YAML. The folder is created first so
        // the file can be written.
        Files.writeString(folder.resolve("enderchests").resolve(owner + ".yml"), "contents: [unclosed\n");
        // The file counts as existing even though its contents cannot be read.
        assertTrue(repository.exists(owner));
        assertThrows(ChestStorageException.class, () -> repository.load(owner, "Alice"));
    }
}
