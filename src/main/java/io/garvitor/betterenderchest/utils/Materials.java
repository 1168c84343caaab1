package io.garvitor.betterenderchest.utils;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Safe material lookup helpers that resolve {@link org.bukkit.Material}
 * constants by name, so modern and legacy names can both be tried.
 */
public final class Materials {

    private Materials() {}

    /** Returns the first material that exists, looking up each given name in order. */
    public static Optional<Material> find(String... names) {
        // A null array or null and blank entries are skipped instead of failing, so optional
        // aliases can be passed.
        if (names == null) {
            return Optional.empty();
        }
        for (String raw : names) {
            if (raw == null) {
                continue;
            }
            // Names are trimmed and upper-cased with the root locale so that, for example, " stone
            // " matches STONE on any system locale.
            String normalized = raw.trim().toUpperCase(Locale.ROOT);
            if (normalized.isEmpty()) {
                continue;
            }
            Material material = Material.getMaterial(normalized);
            if (material != null) {
                return Optional.of(material);
            }
        }
        return Optional.empty();
    }

    /** Returns the first material that exists, throwing if none do. */
    public static Material require(String... names) {
        Optional<Material> found = find(names);
        if (found.isPresent()) {
            return found.get();
        }
        // Lists every alias tried, including nulls, in the error message.
        throw new IllegalStateException("No known material for aliases: " + Arrays.toString(names));
    }

    /**
     * Creates an {@link ItemStack} from the modern material if it exists,
     * otherwise from the legacy material, using {@code legacyData} as the
     * durability value when it is not negative.
     */
    public static ItemStack create(String modernName, String legacyName, int legacyData) {
        // The modern name is always tried first; legacyData applies only when the legacy fallback
        // is used.
        Optional<Material> modern = find(modernName);
        if (modern.isPresent()) {
            return new ItemStack(modern.get());
        }
        Optional<Material> legacy = find(legacyName);
        if (legacy.isPresent()) {
            if (legacyData >= 0) {
                // Casting to short truncates values above the short range instead of rejecting
                // them.
                return new ItemStack(legacy.get(), 1, (short) legacyData);
            }
            return new ItemStack(legacy.get());
        }
        throw new IllegalStateException("No known material for aliases: [" + modernName + ", " + legacyName + "]");
    }
}
