/*
 * Keeps an in-memory index of cached binary files keyed by file name, tracks their combined size,
 * and evicts the least recently accessed files once that size passes a maximum. The constructor
 * starts a CacheSyncRunnable on the given executor, which feeds paths into the index. Callers
 * report hits through entryAccessed. A new entry that pushes the total over the limit triggers
 * cleanFiles, which sorts a snapshot by last access and removes the oldest first through remove.
 * totalSize is shared by all of these paths and changes only when a key is first inserted or
 * actually removed from the map.
 */
package org.jalrenor.storage.binstore.providers.cachefs;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongBinaryOperator;
import java.util.function.ToLongFunction;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.binstore.metrics.BinaryStoreMetric;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;
import org.jalrenor.storage.binstore.providers.StorageUnit;

@Slf4j
public class LRUCache implements LruBinaryCache {

    /**
     * Keyed by file name, which is also the entry's sha1, so there is at most one entry per name.
     */
    private final ConcurrentMap<String, LruEntry> cache;
    // This semaphore is triggered by each thread that accesses the cache. We make sure only one thread is the one
    // doing the cache cleanup routine. (If other threads get here, they realize someone else is already doing the job
    // so they take a break).
    private final Semaphore cacheCleanerSemaphore;
    /**
     * Deletes the file for a key; only a Boolean.TRUE result lets remove drop the entry.
     */
    private final Function<String, Boolean> fileRemover;
    private final StorageMetricRegistry storageMetricRegistry;
    /**
     * Running sum of getFileSize over the entries: each first insert adds to it and each
     * successful map removal subtracts from it.
     */
    private final AtomicLong totalSize;
    private final long maxTotalSize;

    LRUCache(
            @NonNull ExecutorService executorService, long sleepQuietPeriod, @NonNull Path binariesDirPath,
            @NonNull final Consumer<Boolean> cacheSyncedHook, @NonNull final Function<String, Boolean> fileRemover,
            final long maxTotalSize, @NonNull final StorageMetricRegistry storageMetricRegistry
    ) {
        cacheCleanerSemaphore = new Semaphore(1);
        this.fileRemover = fileRemover;
        this.storageMetricRegistry = storageMetricRegistry;
        this.maxTotalSize = maxTotalSize;
        this.cache = Maps.newConcurrentMap();
        this.totalSize = new AtomicLong(0);

        // putIfAbsent keeps an entry already created by entryAccessed, and the size is added only
        // when this call inserted, so a file reported by both paths is counted once.
        Consumer<Path> initEntryAccessed = path -> {
            log.trace("Adding init entry '{}'", path);
            LruEntry cacheEntry = new LruEntry(path);
            LruEntry oldEntry = cache.putIfAbsent(cacheEntry.getSha1(), cacheEntry);
            if (oldEntry == null) {
                totalSize.addAndGet(cacheEntry.getFileSize());
            }
        };

        // Indexing runs asynchronously, so the map and totalSize may still be filling after the
        // constructor returns; cacheSyncedHook is passed to the runnable unchanged.
        executorService.execute(new CacheSyncRunnable(binariesDirPath, sleepQuietPeriod, initEntryAccessed, cacheSyncedHook));
    }

    @Override
    public int getCacheSize() {
        return cache.size();
    }

    @Override
    public long getMinLruEntryValue(ToLongFunction<LruEntry> longValueExtractor) {
        return getLruEntryValue(longValueExtractor, Long::min);
    }

    @Override
    public long getAvgLruEntryValue(ToLongFunction<LruEntry> longValueExtractor) {
        int cacheSize = cache.size();
        // Integer division of the sum by the count, so values 3 and 4 give 7 / 2 = 3; an empty
        // cache gives 0 instead of dividing by zero.
        return cacheSize == 0 ? 0 : getLruEntryValue(longValueExtractor, Long::sum) / cacheSize;
    }

    @Override
    public List<TenantLruEntry> getColdestEntries() {
        return List.of();
    }

    private long getLruEntryValue(ToLongFunction<LruEntry> longValueExtractor, LongBinaryOperator operator) {
        // Reduces the extracted values with the given operator, such as min or sum; an empty map
        // gives 0.
        return cache.isEmpty() ? 0 : cache.values().stream().mapToLong(longValueExtractor).reduce(operator).orElse(0);
    }

    @Override
    public void entryAccessed(File cachedFile) {
        // Mutable holder that lets the compute lambda, which can only capture effectively final
        // locals, report that it created the entry.
        class AddedFlag {
            boolean value;
        }
        AddedFlag isAdded = new AddedFlag();
        // compute runs atomically per key, so two threads reporting the same new file create one
        // entry and add its size once.
        cache.compute(cachedFile.getName(), (key, currentValue) -> {
            if (currentValue == null) {
                LruEntry newValue = new LruEntry(cachedFile);
                totalSize.addAndGet(newValue.getFileSize());
                isAdded.value = true;
                return newValue;
            } else {
                // An existing entry only gets a fresh timestamp; its size is not re-read from
                // disk.
                currentValue.getLastAccess().set(System.currentTimeMillis());
                return currentValue;
            }
        });
        // Cleanup runs only after a new file was added: with max 100 and total 90, a new 20-byte
        // file makes 110 and starts cleanFiles, while a hit on an existing file never does.
        if (isAdded.value && totalSize.get() > maxTotalSize) {
            cleanFiles();
        }
    }

    private void cleanFiles() {
        // Only one thread can be doing this.
        boolean acquired = cacheCleanerSemaphore.tryAcquire();
        if (!acquired) {
            log.debug("Thread {} has given in cache cleanup", Thread.currentThread().getName());
            return;
        }
        try {
            if (log.isDebugEnabled()) {
                log.debug("Cleaning files cache entries since {} files have a total size {} which is bigger than {}", cache.size(),
                        StorageUnit.toReadableString(totalSize.get()), StorageUnit.toReadableString(maxTotalSize));
            }
            // Works on a copied snapshot, so entries added during this cleanup are not considered
            // in this pass.
            List<LruEntry> orderedEntries = Lists.newArrayList(cache.values());
            try {
                // Other threads update access times while the sort runs; if the sort throws, this
                // pass is abandoned and the finally block still releases the semaphore.
                orderedEntries.sort(Comparator.comparingLong(o -> o.getLastAccess().get()));
            } catch (Exception e) {
                log.debug("Couldn't complete LruEntries cleanup due to {}", e.getMessage());
                return;
            }

            int nbFilesRemoved = 0;
            // Removes entries from the oldest access onward and stops as soon as the total is
            // within the limit. With max 100 and A=30 (oldest), B=50, C=40 totalling 120, removing
            // A leaves 90, so B and C stay. Entries whose removal fails are passed over.
            for (LruEntry orderedEntry : orderedEntries) {
                if (log.isTraceEnabled()) {
                    log.trace("Trying to delete file {} of size {} from cache.", orderedEntry.getSha1(),
                            StorageUnit.toReadableString(orderedEntry.getFileSize()));
                }

                // Marking deleted if removed from cache
                if (remove(orderedEntry.getSha1())) {
                    nbFilesRemoved += 1;
                }

                // Reads the shared total instead of summing the removed sizes, so removals made
                // concurrently by other threads also count toward reaching the limit.
                long currentSize = totalSize.get();
                if (currentSize <= maxTotalSize) {
                    if (log.isDebugEnabled()) {
                        log.debug("Cleaned {} entries from the cache. Current size {}", nbFilesRemoved, StorageUnit.toReadableString(currentSize));
                    }
                    return;
                }
            }
        } finally {
            cacheCleanerSemaphore.release();
        }
    }

    @Override
    public boolean remove(String key) {
        // A null or false result from fileRemover leaves both the entry and the total untouched.
        if (!Boolean.TRUE.equals(fileRemover.apply(key))) {
            return false;
        }
        // If another thread already removed the key, the successful file deletion still returns
        // true, but nothing is subtracted a second time.
        LruEntry lruEntry = cache.remove(key);
        if (lruEntry != null) {
            long fileSize = lruEntry.getFileSize();
            if (log.isDebugEnabled()) {
                log.debug("Deleted entry {} saved {}", lruEntry.getSha1(), StorageUnit.toReadableString(fileSize));
            }
            totalSize.getAndAdd(-fileSize);
            storageMetricRegistry.inc(BinaryStoreMetric.cacheEvictedBytes, fileSize);
        }
        return true;
    }

    @Override
    public long getTotalSize() {
        return totalSize.get();
    }
}
