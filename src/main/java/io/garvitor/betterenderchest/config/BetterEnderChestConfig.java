/*
 * Wraps the plugin's config.yml. reload copies the default file if it is missing, re-reads it,
 * moves the legacy row setting, clamps out-of-range numbers and writes the corrected file back.
 * Getters then read the live configuration with built-in defaults and clamp again, so callers
 * always get values inside the allowed ranges. Tier rows and control items are assembled from
 * nested paths into StorageTier and ControlItemDefinition records. Most getters need reload to
 * have run first; only getControlItem checks for a null configuration.
 */
package io.garvitor.betterenderchest.config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class BetterEnderChestConfig {

    private final JavaPlugin plugin;
    private FileConfiguration config;

    public BetterEnderChestConfig(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void reload() {
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        this.config = plugin.getConfig();

        validateConfig();
    }

    private void validateConfig() {
        // Runs first so a legacy value, when present, is moved into storage.default-rows before
        // that key is read and checked.
        migrateLegacyRows(config);

        int defaultRows = config.getInt("storage.default-rows", 3);
        if (defaultRows < 1 || defaultRows > 6) {
            int fallbackRows = Math.max(1, Math.min(defaultRows, 6));
            plugin.getLogger().warning("Invalid storage.default-rows value (" + defaultRows + "), setting to " + fallbackRows);
            config.set("storage.default-rows", fallbackRows);
        }

        // Only tiers present in the file are checked. Tier rows allow 1..54, unlike the 1..6
        // default; for example, rows: 80 is logged and rewritten as 54.
        for (String tier : Arrays.asList("special", "mvp", "elite", "mythical", "celestial", "immortal", "patron")) {
            String path = "storage.tiers." + tier + ".rows";
            if (config.contains(path)) {
                int rows = config.getInt(path, 1);
                if (rows < 1 || rows > 54) {
                    int clamped = Math.max(1, Math.min(rows, 54));
                    plugin.getLogger().warning("Invalid storage.tiers." + tier + ".rows value (" + rows + "), setting to " + clamped);
                    config.set(path, clamped);
                }
            }
        }

        // Zero or negative intervals are replaced by 300 seconds; positive values are kept as they
        // are.
        int saveInterval = config.getInt("enderchest.save-interval-seconds", 300);
        if (saveInterval <= 0) {
            plugin.getLogger().warning("Invalid save-interval-seconds value (" + saveInterval + "), setting to default (300)");
            config.set("enderchest.save-interval-seconds", 300);
        }

        // Writes the corrected values back, so the rewritten values are stored in config.yml.
        plugin.saveConfig();
    }

    // Moves the old enderchest.rows setting to storage.default-rows and keeps that value within 1..6.
    static boolean migrateLegacyRows(FileConfiguration config) {
        boolean changed = false;
        // Passing true ignores bundled defaults, so a default-rows that exists only in the
        // defaults does not block migration. For example, enderchest.rows: 9 becomes
        // storage.default-rows: 6.
        if (!config.contains("storage.default-rows", true) && config.contains("enderchest.rows")) {
            int legacyRows = config.getInt("enderchest.rows", 3);
            config.set("storage.default-rows", Math.max(1, Math.min(legacyRows, 6)));
            changed = true;
        }
        // The legacy key is removed even when default-rows already existed in the file; its value
        // is then discarded.
        if (config.contains("enderchest.rows")) {
            config.set("enderchest.rows", null);
            changed = true;
        }
        int defaultRows = config.getInt("storage.default-rows", 3);
        // When the file itself lacks the key, 3 is written regardless of any bundled default
        // value.
        if (!config.contains("storage.default-rows", true)) {
            config.set("storage.default-rows", 3);
            changed = true;
        } else if (defaultRows < 1 || defaultRows > 6) {
            config.set("storage.default-rows", Math.max(1, Math.min(defaultRows, 6)));
            changed = true;
        }
        return changed;
    }

    /**
     * Clamped to 1..6 on every read: 0 gives 1 and 9 gives 6.
     */
    public int getStorageDefaultRows() {
        int rows = config.getInt("storage.default-rows", 3);
        if (rows < 1) {
            return 1;
        }
        if (rows > 6) {
            return 6;
        }
        return rows;
    }

    /**
     * Seven tiers in a fixed order, with fallback rows 6 to 35. Each permission defaults to
     * betterenderchest.rows.<tier>, and rows go through getTierRows, which clamps them to 1..54.
     */
    public List<StorageTier> getStorageTiers() {
        return Arrays.asList(
                getTier("special", 6),
                getTier("mvp", 10),
                getTier("elite", 15),
                getTier("mythical", 20),
                getTier("celestial", 25),
                getTier("immortal", 30),
                getTier("patron", 35)
        );
    }

    private StorageTier getTier(String tier, int fallbackRows) {
        String fallbackPermission = "betterenderchest.rows." + tier;
        String permission = config.getString("storage.tiers." + tier + ".permission", fallbackPermission);
        return new StorageTier(tier, permission, getTierRows(tier, fallbackRows));
    }

    private int getTierRows(String tier, int fallback) {
        int rows = config.getInt("storage.tiers." + tier + ".rows", fallback);
        if (rows < 1) {
            return 1;
        }
        if (rows > 54) {
            return 54;
        }
        return rows;
    }

    /**
     * Returns fallback unchanged when the configuration is not loaded or the key's section is
     * absent. The fallback may be null, in which case blanks and -1 serve as defaults.
     */
    public ControlItemDefinition getControlItem(String key, ControlItemDefinition fallback) {
        String path = "controls." + key;
        if (config == null || !config.contains(path)) {
            return fallback;
        }

        String modern;
        String legacy;
        int legacyData;
        // Any nested material key switches to separate lookups, each defaulting to the fallback's
        // value. Otherwise one material string serves both names, and legacy data comes only from
        // the fallback.
        if (config.contains(path + ".material.modern")
                || config.contains(path + ".material.legacy")
                || config.contains(path + ".material.legacy-data")) {
            modern = config.getString(path + ".material.modern",
                    fallback == null ? "" : fallback.modernMaterialName());
            legacy = config.getString(path + ".material.legacy",
                    fallback == null ? "" : fallback.legacyMaterialName());
            legacyData = config.getInt(path + ".material.legacy-data",
                    fallback == null ? -1 : fallback.legacyData());
        } else {
            String scalar = config.getString(path + ".material",
                    fallback == null ? "" : fallback.materialName());
            modern = scalar;
            legacy = scalar;
            legacyData = fallback == null ? -1 : fallback.legacyData();
        }
        // "name" takes precedence over "display-name".
        String name = config.getString(path + ".name", null);
        if (name == null) {
            name = config.getString(path + ".display-name", fallback == null ? "" : fallback.name());
        }
        if (name == null) {
            name = fallback == null ? "" : fallback.name();
        }
        List<String> lore = config.getStringList(path + ".lore");
        // getStringList returns an empty list for a missing key, so both absent and empty lore
        // inherit the fallback's lore.
        if ((lore == null || lore.isEmpty()) && fallback != null) {
            lore = fallback.lore();
        }
        if (lore == null) {
            lore = Collections.emptyList();
        }

        // The record constructor throws when both material names are blank or legacy-data is out
        // of range; the fallback, possibly null, is returned instead.
        try {
            return new ControlItemDefinition(
                    modern == null ? "" : modern,
                    legacy == null ? "" : legacy,
                    legacyData,
                    name,
                    lore
            );
        } catch (IllegalArgumentException ex) {
            return fallback;
        }
    }

    /**
     * Builds a fallback that uses one material name for both modern and legacy, with no legacy
     * data. A null fallbackMaterial gives blank names, which the record constructor rejects with
     * IllegalArgumentException before any lookup.
     */
    public ControlItemDefinition getControlItem(String key, String fallbackMaterial, String fallbackDisplayName) {
        ControlItemDefinition fallback = new ControlItemDefinition(fallbackMaterial == null ? "" : fallbackMaterial,
                fallbackMaterial == null ? "" : fallbackMaterial,
                -1,
                fallbackDisplayName == null ? "" : fallbackDisplayName,
                Collections.emptyList());
        return getControlItem(key, fallback);
    }

    public String getInventoryTitleTemplate() {
        return config.getString("enderchest.title", "Better Ender Chest (Page {page}/{pages})");
    }

    public String getTitle() {
        return getInventoryTitleTemplate();
    }

    public boolean isAutoSaveEnabled() {
        return config.getBoolean("enderchest.auto-save", true);
    }

    /**
     * Converts seconds to ticks at 20 per second: 300 gives 6000, and non-positive values also
     * give 6000.
     */
    public long getAutoSaveIntervalTicks() {
        int seconds = config.getInt("enderchest.save-interval-seconds", 300);
        if (seconds <= 0) {
            return 6000L;
        }
        return Math.max(seconds * 20L, 20L);
    }

    public boolean isDebugEnabled() {
        return config.getBoolean("debug", false);
    }

    /**
     * Missing keys yield an empty string.
     */
    public String getMessageSource(String key) {
        return config.getString("messages." + key, "");
    }

    public String getMessage(String key) {
        return getMessageSource(key);
    }

    /**
     * Replaces every occurrence of {placeholder}; a missing message stays empty.
     */
    public String getMessage(String key, String placeholder, String value) {
        String msg = getMessage(key);
        return msg.replace("{" + placeholder + "}", value);
    }
}
