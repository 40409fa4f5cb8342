package org.jalrenor.storage.binstore.providers.cachefs;

import java.io.File;
import java.util.List;
import java.util.function.ToLongFunction;

/**
 * Tracks cached binary files by key for eviction. Sizes are in bytes, as reported by File.length
 * for each file.
 */
public interface LruBinaryCache {

    /**
     * Remove the binary with the given key.
     *
     * @param key - The key to delete.
     * @return If the binary was successfully removed.
     */
    boolean remove(String key);

    // Records an access to the given cached file, adding it to the cache if it is new
    void entryAccessed(File cachedFile);

    int getCacheSize();

    long getTotalSize();

    long getMinLruEntryValue(ToLongFunction<LruEntry> longValueExtractor);

    long getAvgLruEntryValue(ToLongFunction<LruEntry> longValueExtractor);

    List<TenantLruEntry> getColdestEntries();
}
