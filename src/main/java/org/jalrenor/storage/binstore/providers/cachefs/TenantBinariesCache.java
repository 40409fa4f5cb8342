/*
 * Tracks one tenant's cached files in a Caffeine cache used only as an ordered index, and keeps
 * the tenant's byte total separately in totalSize. A CacheSyncRunnable started by the constructor
 * feeds existing files in through putIfAbsent, and entryAccessed records hits and new files. Each
 * new file triggers a cleanup that removes Caffeine's coldest entry one at a time until the total
 * is at most maxTotalSize. No entries are offered for eviction while the total is at or below
 * minTotalSize. MultiTenantCacheManager also pulls candidates through getColdestEntries and
 * deletes them through remove.
 */
package org.jalrenor.storage.binstore.providers.cachefs;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Policy;
import com.google.common.collect.Lists;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongBinaryOperator;
import java.util.function.ToLongFunction;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.binstore.metrics.BinaryStoreMetric;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;
import org.jalrenor.storage.binstore.providers.StorageUnit;

/**
 * Tracks which entries are being accessed in the cache and evicts the coldest ones
 * to keep the tenant's total cache file size within the predetermined value.
 */
@Slf4j
public class TenantBinariesCache implements LruBinaryCache {

    private final String tenant;
    private final Cache<String, LruEntry> cache;
    final AtomicLong totalSize = new AtomicLong(0);
    private final long minTotalSize;
    private final long maxTotalSize;
    private final StorageMetricRegistry storageMetricRegistry;
    private final Function<String, Boolean> fileRemover;
    private final Semaphore cacheCleanerSemaphore = new Semaphore(1);

    public TenantBinariesCache(String tenant, long tenantMinTotalSize, long tenantMaxTotalSize, StorageMetricRegistry storageMetricRegistry, Function<String, Boolean> fileRemover, ExecutorService executorService, Path binariesDirPath, Consumer<Boolean> cacheSyncedHook, long sleepQuietPeriod) {
        // Caffeine exposes policy().eviction(), which getColdestEntries needs, only for a
        // size-bounded cache; Long.MAX_VALUE sets that bound so the cache never evicts by count on
        // its own.
        this.cache = Caffeine.newBuilder()
                .maximumSize(Long.MAX_VALUE)
                .build();
        this.tenant = tenant;
        this.minTotalSize = tenantMinTotalSize;
        this.maxTotalSize = tenantMaxTotalSize;
        this.storageMetricRegistry = storageMetricRegistry;
        this.fileRemover = fileRemover;

        Consumer<Path> initEntryAccessed = path -> {
            log.trace("Adding init entry '{}'", path);
            LruEntry cacheEntry = new LruEntry(path);
            // Writes through the map view with putIfAbsent, so an entry already created by
            // entryAccessed is kept and its size is not added twice.
            LruEntry oldEntry = cache.asMap().putIfAbsent(cacheEntry.getSha1(), cacheEntry);
            if (oldEntry == null) {
                totalSize.addAndGet(cacheEntry.getFileSize());
            }
        };

        executorService.execute(new CacheSyncRunnable(binariesDirPath, sleepQuietPeriod, initEntryAccessed, cacheSyncedHook));
    }

    @Override
    public void entryAccessed(File cachedFile) {
        log.trace("Accessed entry {} for tenant {}", cachedFile.getName(), this.tenant);
        // One-element array that lets the compute lambda report that it inserted the entry.
        final boolean[] isNew = {false};
        // Runs atomically per key, so concurrent first accesses to one file create a single entry
        // and add its size once.
        cache.asMap().compute(cachedFile.getName(), (key, currentValue) -> {
            if (currentValue == null) {
                log.trace("Adding new entry '{}'", cachedFile.getName());
                LruEntry newValue = new LruEntry(cachedFile);
                this.totalSize.addAndGet(newValue.getFileSize());
                isNew[0] = true;
                return newValue;
            } else {
                log.trace("Accessing existing entry '{}'", cachedFile.getName());
                currentValue.getLastAccess().set(System.currentTimeMillis());
                return currentValue;
            }
        });
        // Only a new file can raise the total, so hits on existing entries skip cleanup.
        if (isNew[0]) {
            cacheCleanup();
        }
    }

    private void cacheCleanup() {
        // Non-blocking: if another thread is already cleaning, this call does nothing and relies
        // on that thread's loop, which rereads totalSize on each pass.
        if (cacheCleanerSemaphore.tryAcquire()) {
            try {
                cleanOverTenantMax();
            } finally {
                cacheCleanerSemaphore.release();
            }
            log.debug("Elements in Cache {}, size {}", cache.asMap().size(), this.totalSize.get());
        }
    }

    private void cleanOverTenantMax() {
        // Each pass removes at most the single coldest entry: with min 50, max 100 and total 120,
        // a 30-byte coldest file ends the loop after one pass at 90.
        while (totalSize.get() > maxTotalSize) {
            List<TenantLruEntry> entries = getColdestEntries();
            // Breaks when the candidate list is empty, because noneMatch is true for an empty
            // stream, or when the file could not be removed; otherwise the same entry would be
            // retried forever.
            if (entries.stream().noneMatch(entry -> remove(entry.lruEntry().getSha1()))) {
                break;
            }
        }
    }

    @Override
    public List<TenantLruEntry> getColdestEntries() {
        // At or below the minimum the tenant offers no candidates, which shields it from both its
        // own cleanup and the global manager.
        if (totalSize.get() <= minTotalSize) {
            return List.of();
        }
        Optional<Policy.Eviction<String, LruEntry>> policy = cache.policy().eviction();
        if (policy.isEmpty()) {
            throw new IllegalStateException("No eviction policy found for cache");
        }
        // coldest(1) follows Caffeine's own eviction ordering, not the lastAccess field; the
        // manager then compares these candidates across tenants by lastAccess.
        return policy.get().coldest(1).values().stream().map(lruEntry -> new TenantLruEntry(tenant, lruEntry)).toList();
    }

    @Override
    public boolean remove(String key) {
        if (log.isTraceEnabled()) {
            log.trace("Trying to delete file {} from cache {}.", key, tenant);
        }

        // A null or false result leaves both the entry and totalSize unchanged.
        if (!Boolean.TRUE.equals(fileRemover.apply(key))) {
            log.debug("Failed to remove file {} tenant {}", key, tenant);
            return false;
        }
        LruEntry lruEntry = cache.asMap().remove(key);
        if (lruEntry != null) {
            long fileSize = lruEntry.getFileSize();
            if (log.isDebugEnabled()) {
                log.debug("Deleted entry {} tenant {} saved {}", lruEntry.getSha1(), tenant, StorageUnit.toReadableString(fileSize));
            }
            totalSize.getAndAdd(-fileSize);
            storageMetricRegistry.inc(BinaryStoreMetric.cacheEvictedBytes, fileSize);
        } else {
            log.debug("Failed to remove entry {} tenant {}", key, tenant);
        }
        // Returns true whenever the file removal succeeded, even if the map no longer held the
        // key; in that case nothing is subtracted.
        return true;
    }

    @Override
    public int getCacheSize() {
        return cache.asMap().size();
    }


    @Override
    public long getMinLruEntryValue(ToLongFunction<LruEntry> longValueExtractor) {
        return getLruEntryValue(longValueExtractor, Long::min);
    }

    @Override
    public long getAvgLruEntryValue(ToLongFunction<LruEntry> longValueExtractor) {
        // Copies the values so that the count and the sum come from the same snapshot.
        List<LruEntry> cacheEntries = Lists.newArrayList(cache.asMap().values());
        int cacheSize = cacheEntries.size();
        return cacheSize == 0 ? 0 : getLruEntryValue(cacheEntries, longValueExtractor, Long::sum) / cacheSize;
    }

    private long getLruEntryValue(ToLongFunction<LruEntry> longValueExtractor, LongBinaryOperator operator) {
        return getLruEntryValue(cache.asMap().values(), longValueExtractor, operator);
    }

    private long getLruEntryValue(Collection<LruEntry> cacheEntries, ToLongFunction<LruEntry> longValueExtractor,
                                  LongBinaryOperator operator) {
        // Values of zero or less are filtered out before reducing, so a missing file's zero
        // fileCreated cannot become the minimum. An empty collection, or one emptied by the
        // filter, gives 0.
        return cacheEntries.isEmpty() ? 0 : cacheEntries.stream().mapToLong(longValueExtractor).filter(timestamp -> timestamp > 0).reduce(operator).orElse(0);
    }

    @Override
    public long getTotalSize() {
        return totalSize.get();
    }
}
