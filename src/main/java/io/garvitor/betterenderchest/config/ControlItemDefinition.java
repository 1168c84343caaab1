/*
 * Immutable description of a control item: material names for modern and legacy servers, a legacy
 * data value, a display name and lore lines, all validated on construction.
 */
package io.garvitor.betterenderchest.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public record ControlItemDefinition(String modernMaterialName, String legacyMaterialName, int legacyData, String name, List<String> lore) {

    /**
     * Rejects the record when both material names are blank, when legacyData is outside
     * -1..Short.MAX_VALUE (with -1 meaning none), or when name is null. Lore is copied into an
     * unmodifiable list, and null lore becomes empty.
     */
    public ControlItemDefinition(String modernMaterialName, String legacyMaterialName, int legacyData, String name, List<String> lore) {
        if ((modernMaterialName == null || modernMaterialName.isBlank())
                && (legacyMaterialName == null || legacyMaterialName.isBlank())) {
            throw new IllegalArgumentException("modernMaterialName and legacyMaterialName must not both be blank");
        }
        if (legacyData != -1 && (legacyData < -1 || legacyData > Short.MAX_VALUE)) {
            throw new IllegalArgumentException("legacyData must be -1..Short.MAX_VALUE");
        }
        if (name == null) {
            throw new IllegalArgumentException("name must not be null");
        }
        lore = lore == null ? Collections.emptyList() : List.copyOf(new ArrayList<>(lore));
        this.modernMaterialName = modernMaterialName;
        this.legacyMaterialName = legacyMaterialName;
        this.legacyData = legacyData;
        this.name = name;
        this.lore = lore;
    }

    /**
     * Prefers the modern name and falls back to the legacy one when the modern name is null or
     * blank.
     */
    public String materialName() {
        return modernMaterialName == null || modernMaterialName.isBlank()
                ? legacyMaterialName
                : modernMaterialName;
    }

    public String displayName() {
        return name;
    }
}
