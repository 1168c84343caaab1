// Stand-in for the Bukkit API (stubs/): not the real server.
package org.bukkit.configuration.serialization;

import java.util.Map;

/** Implementations also need {@code public static T deserialize(Map<String, Object>)}. */
public interface ConfigurationSerializable {
    Map<String, Object> serialize();
}
