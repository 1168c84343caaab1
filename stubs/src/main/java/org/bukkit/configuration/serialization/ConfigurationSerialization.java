// Stand-in for the Bukkit API (stubs/): not the real server.
package org.bukkit.configuration.serialization;

import java.util.Map;
import org.bukkit.inventory.ItemStack;

/** Rebuilds serialized objects; ItemStack is the only serializable type here. */
public final class ConfigurationSerialization {
    private ConfigurationSerialization() {
    }

    /** Rebuilds the object that the map's "==" key names. */
    public static ConfigurationSerializable deserializeObject(Map<String, Object> map) {
        if (!ItemStack.class.getName().equals(map.get("=="))) {
            throw new IllegalArgumentException("Unknown serializable type: " + map.get("=="));
        }
        return ItemStack.deserialize(map);
    }
}
