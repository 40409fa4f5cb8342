package org.jalrenor.storage.binstore.quota;

/**
 * The kinds of temp files whose space the temp folder quota tracks.
 */
public enum BinaryStoreTempFolderType {
    CACHE_FS("cache-fs");

    private final String value;

    BinaryStoreTempFolderType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
