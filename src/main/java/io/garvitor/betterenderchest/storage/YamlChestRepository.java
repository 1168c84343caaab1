/*
 * Stores each chest as a YAML file holding the owner's name, the recorded row count and a map from
 * slot number to item. load rebuilds an item array from that map, widening it when a slot lies
 * past the recorded rows. save writes a fresh configuration over the whole file, and exists only
 * tests whether the file is there.
 */
package io.garvitor.betterenderchest.storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps one YAML file a chest, named by the owner's UUID. Every call works on its own
 * YamlConfiguration, and the persistence service never runs two operations for one owner at once,
 * so the workers need no further locking.
 */
public final class YamlChestRepository implements ChestRepository {

    /**
     * Top-level keys of each file; load and save share them, so renaming one changes the file
     * format.
     */
    private static final String OWNER_NAME = "owner-name";
    private static final String LAST_KNOWN_ROWS = "last-known-rows";
    private static final String CONTENTS = "contents";

    private final Logger logger;
    private final Path folder;

    public YamlChestRepository(Logger logger, Path folder) {
        this.logger = Objects.requireNonNull(logger, "logger");
        this.folder = Objects.requireNonNull(folder, "folder");
    }

    /**
     * Returns null when the owner has no file; a file that can't be read or parsed throws
     * ChestStorageException.
     */
    @Override
    public ChestData load(UUID ownerUuid, String ownerName) {
        File file = fileFor(ownerUuid);
        if (!file.isFile()) {
            return null;
        }
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file);
        } catch (IOException | InvalidConfigurationException exception) {
            throw new ChestStorageException("Failed to read chest file " + file, exception);
        }

        // A negative or missing row count becomes zero; for example, 3 rows give a 27-slot array.
        int rows = Math.max(0, yaml.getInt(LAST_KNOWN_ROWS, 0));
        ItemStack[] contents = new ItemStack[rows * 9];
        ConfigurationSection section = yaml.getConfigurationSection(CONTENTS);
        if (section != null) {
            // Keys are read without descending, one key per stored slot.
            for (String key : section.getKeys(false)) {
                int slot;
                try {
                    // A key that is not a number fails the whole load, while a negative slot or an
                    // item that doesn't deserialize is only logged and skipped.
                    slot = Integer.parseInt(key);
                } catch (NumberFormatException exception) {
                    throw new ChestStorageException("Invalid slot '" + key + "' in chest file " + file, exception);
                }
                ItemStack item = section.getItemStack(key);
                if (slot < 0 || item == null) {
                    logger.warning("Skipping unreadable slot " + key + " in chest file " + file);
                    continue;
                }
                if (slot >= contents.length) {
                    // Rows grow to hold a slot past the recorded rows, so no stored item is cut.
                    ItemStack[] wider = new ItemStack[(slot / 9 + 1) * 9];
                    System.arraycopy(contents, 0, wider, 0, contents.length);
                    contents = wider;
                }
                contents[slot] = item;
            }
        }
        // The stored name wins over the one passed in; if both are null, the UUID's text is used
        // instead.
        String storedName = yaml.getString(OWNER_NAME, ownerName);
        return new ChestData(ownerUuid, storedName == null ? ownerUuid.toString() : storedName, rows, contents);
    }

    @Override
    public void save(ChestData data) {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set(OWNER_NAME, data.ownerName());
        yaml.set(LAST_KNOWN_ROWS, data.lastKnownRows());
        // Only filled slots are written, so empty slots are absent from the file and come back as
        // null on load.
        ItemStack[] contents = data.copyContents();
        for (int slot = 0; slot < contents.length; slot++) {
            if (contents[slot] != null) {
                yaml.set(CONTENTS + "." + slot, contents[slot]);
            }
        }
        File file = fileFor(data.ownerUuid());
        try {
            // The folder is created here because the first save can happen before any file or
            // folder exists.
            Files.createDirectories(folder);
            yaml.save(file);
        } catch (IOException exception) {
            throw new ChestStorageException("Failed to write chest file " + file, exception);
        }
    }

    @Override
    public boolean exists(UUID ownerUuid) {
        return fileFor(ownerUuid).isFile();
    }

    private File fileFor(UUID ownerUuid) {
        return folder.resolve(ownerUuid + ".yml").toFile();
    }
}
