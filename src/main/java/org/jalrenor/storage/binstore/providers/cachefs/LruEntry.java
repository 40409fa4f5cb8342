/*
 * Snapshot of one cached file: its name, used as key, plus its size and modification time, both
 * read once at construction, and a mutable last-access time shared with the owning cache. Equality
 * and hashing use the name only.
 */
package org.jalrenor.storage.binstore.providers.cachefs;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Getter;

@Getter
class LruEntry {
    private final String sha1;
    private final long fileSize;
    /**
     * Starts at construction time, and the caches update it in place on each hit.
     */
    private final AtomicLong lastAccess;
    private final long fileCreated;

    LruEntry(Path path) {
        this(path.toFile());
    }

    LruEntry(File cachedFile) {
        this.sha1 = cachedFile.getName();
        // File.length and lastModified return 0 for a missing file.
        this.fileSize = cachedFile.length();
        this.lastAccess = new AtomicLong(System.currentTimeMillis());
        this.fileCreated = cachedFile.lastModified();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof LruEntry other) {
            return sha1.equals(other.sha1);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return sha1.hashCode();
    }

    @Override
    public String toString() {
        return "LruEntry[" +
                "sha1=" + sha1 + ", " +
                "fileSize=" + fileSize + ", " +
                "lastAccess=" + lastAccess + ", " +
                "fileCreated=" + fileCreated +
                ']';
    }
}
