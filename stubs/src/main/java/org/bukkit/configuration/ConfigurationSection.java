// Stand-in for the Bukkit API (stubs/): not the real server.
package org.bukkit.configuration;

import java.util.*;
import org.bukkit.inventory.ItemStack;

/** Values by dotted path; only getters without a default argument fall back to the root's defaults. */
public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String fullPath;

    protected ConfigurationSection() {
        root = this;
        fullPath = "";
    }

    private ConfigurationSection(ConfigurationSection root, String fullPath) {
        this.root = root;
        this.fullPath = fullPath;
    }

    /** The default for a path from the root, or null. */
    protected Object defaultValue(String path) {
        return null;
    }

    public Object get(String path) {
        // An empty path gives null here; Bukkit returns the section itself.
        Object value = raw(path);
        return value != null ? value : root.defaultValue(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    public boolean contains(String path) {
        return contains(path, false);
    }

    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? raw(path) : get(path)) != null;
    }

    /** Sets the value, creating sections along the path; null removes it. */
    public void set(String path, Object value) {
        ConfigurationSection parent = parent(path, value != null);
        if (parent == null) {
            return;
        }
        String key = path.substring(path.lastIndexOf('.') + 1);
        if (value == null) {
            parent.values.remove(key);
        } else {
            parent.values.put(key, value);
        }
    }

    public ConfigurationSection createSection(String path) {
        ConfigurationSection parent = parent(path, true);
        String key = path.substring(path.lastIndexOf('.') + 1);
        ConfigurationSection section = new ConfigurationSection(root, parent.child(key));
        parent.values.put(key, section);
        return section;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection section) {
                section.getKeys(true).forEach(sub -> keys.add(key + "." + sub));
            }
        });
        return keys;
    }

    public int getInt(String path, int def) {
        return raw(path) instanceof Number number ? number.intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return raw(path) instanceof Boolean bool ? bool : def;
    }

    /** A scalar as text (or the default's); null when there is none. */
    public String getString(String path) {
        return text(get(path), null);
    }

    /** A scalar as text; def when the path is absent or holds a section, list or object. */
    public String getString(String path, String def) {
        return text(raw(path), def);
    }

    /** The scalars of the list at the path as text; empty when there is no list. */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object element : list) {
                if (element instanceof String || element instanceof Number || element instanceof Boolean
                        || element instanceof Character) {
                    result.add(String.valueOf(element));
                }
            }
        }
        return result;
    }

    public ItemStack getItemStack(String path) {
        return get(path) instanceof ItemStack item ? item : null;
    }

    private static String text(Object value, String def) {
        // Lists, sections and other objects give def here; Bukkit's getString gives any non-null
        // value's toString.
        return value instanceof String || value instanceof Number || value instanceof Boolean
                ? String.valueOf(value) : def;
    }

    private String child(String key) {
        return fullPath.isEmpty() ? key : fullPath + "." + key;
    }

    private Object raw(String path) {
        ConfigurationSection parent = parent(path, false);
        return parent == null ? null : parent.values.get(path.substring(path.lastIndexOf('.') + 1));
    }

    private ConfigurationSection parent(String path, boolean create) {
        ConfigurationSection section = this;
        int start = 0;
        for (int dot; (dot = path.indexOf('.', start)) >= 0; start = dot + 1) {
            String key = path.substring(start, dot);
            Object next = section.values.get(key);
            if (!(next instanceof ConfigurationSection)) {
                if (!create) {
                    return null;
                }
                next = new ConfigurationSection(root, section.child(key));
                section.values.put(key, next);
            }
            section = (ConfigurationSection) next;
        }
        return section;
    }
}
