/*
 * Unchecked storage error; flushAndClose fails its result with one naming every owner left
 * unflushed.
 */
package io.garvitor.betterenderchest.storage;

public class ChestStorageException extends RuntimeException {

    public ChestStorageException(String message) {
        super(message);
    }

    public ChestStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
