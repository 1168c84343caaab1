// Stand-in for the Bukkit API (stubs/): not the real server.
package org.bukkit.configuration.file;

import java.io.*;
import java.nio.file.NoSuchFileException;
import java.util.*;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.yaml.snakeyaml.*;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/** YAML through snakeyaml; a ConfigurationSerializable is a mapping whose "==" key names its class. */
public class YamlConfiguration extends FileConfiguration {

    /** The file's configuration; empty (with the error logged) when it is missing or unreadable. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException | NoSuchFileException ignored) {
            // a missing file is an empty configuration
        } catch (IOException | InvalidConfigurationException e) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    @Override
    public String saveToString() {
        // Unlike Bukkit, this stub writes no header or comments, only the values.
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setSplitLines(false);
        Map<?, ?> tree = (Map<?, ?>) plain(this);
        return tree.isEmpty() ? "" : new Yaml(options).dump(tree);
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object tree;
        try {
            tree = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        }
        if (tree != null && !(tree instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        getKeys(false).forEach(key -> set(key, null));
        try {
            if (tree != null) {
                fill(this, (Map<?, ?>) revive(tree));
            }
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException(e);
        }
    }

    private static void fill(ConfigurationSection section, Map<?, ?> map) {
        map.forEach((key, value) -> {
            if (value instanceof Map<?, ?> child) {
                fill(section.createSection(String.valueOf(key)), child);
            } else {
                section.set(String.valueOf(key), value);
            }
        });
    }

    /** Turns every mapping with a "==" key, innermost first, into its object. */
    private static Object revive(Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> result = new LinkedHashMap<>();
            map.forEach((key, child) -> result.put(String.valueOf(key), revive(child)));
            // A "==" that names any class but ItemStack makes loading fail. Bukkit instead
            // rebuilds every class registered with ConfigurationSerialization.
            return result.containsKey("==") ? ConfigurationSerialization.deserializeObject(result) : result;
        }
        if (value instanceof List<?> list) {
            List<Object> result = new ArrayList<>();
            list.forEach(child -> result.add(revive(child)));
            return result;
        }
        return value;
    }

    /** Sections, serializables and arrays as plain maps and lists that snakeyaml can write. */
    private static Object plain(Object value) {
        if (value instanceof ConfigurationSection section) {
            Map<String, Object> result = new LinkedHashMap<>();
            section.getKeys(false).forEach(key -> result.put(key, plain(section.get(key))));
            return result;
        }
        if (value instanceof ConfigurationSerializable || value instanceof Map) {
            Map<Object, Object> result = new LinkedHashMap<>();
            if (value instanceof ConfigurationSerializable serializable) {
                result.put("==", serializable.getClass().getName());
                value = serializable.serialize();
            }
            ((Map<?, ?>) value).forEach((key, child) -> result.put(key, plain(child)));
            return result;
        }
        if (value instanceof Object[] array) {
            return plain(Arrays.asList(array));
        }
        if (value instanceof Collection<?> list) {
            List<Object> result = new ArrayList<>();
            list.forEach(child -> result.add(plain(child)));
            return result;
        }
        return value;
    }
}
