package io.garvitor.betterenderchest.storage;

import java.util.UUID;

/**
 * Persists chest contents outside the Bukkit main thread. Implementations must
 * be thread-safe when called from the supplied persistence workers.
 */
public interface ChestRepository {

    /**
     * Loads the saved chest for {@code ownerUuid}.
     */
    ChestData load(UUID ownerUuid, String ownerName);

    /**
     * Saves the representation for the data owner.
     */
    void save(ChestData data);

    /**
     * Called from worker threads like load and save, so the same thread-safety rule applies.
     */
    boolean exists(UUID ownerUuid);
}
