/*
 * Storage tier pairing an id and a permission node with a row count. Construction rejects a blank
 * id or permission and any row count of zero or less.
 */
package io.garvitor.betterenderchest.config;

public record StorageTier(String id, String permission, int rows) {

    public StorageTier(String id, String permission, int rows) {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("id must not be blank");
        }
        if (permission == null || permission.isBlank()) {
            throw new IllegalArgumentException("permission must not be blank");
        }
        if (rows <= 0) {
            throw new IllegalArgumentException("rows must be greater than zero");
        }
        this.id = id;
        this.permission = permission;
        this.rows = rows;
    }
}
