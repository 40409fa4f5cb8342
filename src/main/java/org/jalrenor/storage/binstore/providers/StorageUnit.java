package org.jalrenor.storage.binstore.providers;

public interface StorageUnit {
    static String toReadableString(long currentSize) {
        // TODO: pretty long to string
        return null;
    }
}
