/*
 * Holds one TenantBinariesCache per tenant and trims their combined size to a global maximum.
 * cleanUp hands asyncCleanup to a single-thread executor, and a semaphore keeps at most one
 * cleanup queued or running. Each eviction takes the globally coldest entry from a TreeSet filled
 * with each tenant's coldest candidates and removes it through that tenant's cache. After that,
 * only the tenant just evicted from is queried again. coldestEntriesQueue and lastEvictionTenant
 * are reset at the start of each asyncCleanup pass.
 */
package org.jalrenor.storage.binstore.providers.cachefs;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;

import java.nio.file.Path;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;
import org.jalrenor.storage.binstore.providers.StorageUnit;
import org.jalrenor.storage.concurrent.BinaryStoreExecutorFactory;
import org.jalrenor.storage.config.BinaryStoreConfigService;

@Slf4j
public class MultiTenantCacheManager implements CacheManager {
    @VisibleForTesting
    final Map<String, LruBinaryCache> tenantCaches = Maps.newConcurrentMap();
    private final Semaphore cacheCleanerSemaphore;
    private final long maxTotalSize;

    /**
     * Ordered by TenantLruEntry.compareTo, oldest access first; entries that compare equal are
     * kept once.
     */
    private NavigableSet<TenantLruEntry> coldestEntriesQueue = new TreeSet<>();
    /**
     * Tenant whose entry was evicted last, so only its candidates need refreshing; null forces a
     * refill from every tenant.
     */
    private String lastEvictionTenant = null;

    private final ExecutorService executorService;

    public MultiTenantCacheManager(long maxTotalSize,
                                   BinaryStoreExecutorFactory binaryStoreExecutorFactory,
                                   BinaryStoreConfigService configService) {
        this.cacheCleanerSemaphore = new Semaphore(1);
        this.maxTotalSize = maxTotalSize;
        // A single worker thread runs the cleanups one after another.
        this.executorService = binaryStoreExecutorFactory.newFixedThreadPool(1, "cache-manager-%s", false);
    }

    @Override
    public LruBinaryCache addCache(ExecutorService executorService, long sleepQuietPeriod, Path binariesDirPath, Consumer<Boolean> cacheSyncedHook, Function<String, Boolean> fileRemover, long maxTotalSize, long minTotalSize, StorageMetricRegistry storageMetricRegistry, String tenant) {
        log.info("Creating LRU cache for tenant '{}'", tenant);
        // The tenant's directory sync runs on the executorService parameter, not on this manager's
        // own executor.
        TenantBinariesCache cache = new TenantBinariesCache(tenant, minTotalSize, maxTotalSize, storageMetricRegistry, fileRemover, executorService, binariesDirPath, cacheSyncedHook, sleepQuietPeriod);
        tenantCaches.put(tenant, cache);
        return cache;
    }

    @Override
    public void cleanUp() {
        // The permit is held across the hand-off and released in asyncCleanup's finally block, so
        // calls made while a cleanup is pending or running return immediately.
        boolean acquired = cacheCleanerSemaphore.tryAcquire();
        if (!acquired) {
            return;
        }
        try {
            executorService.execute(this::asyncCleanup);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // If the task could not be submitted, asyncCleanup never runs to release the permit,
            // so it is released here.
            cacheCleanerSemaphore.release();
        }
    }

    void asyncCleanup() {
        try {
            AtomicInteger nbFilesRemoved = new AtomicInteger();
            // Summed once at the start and then lowered only by the sizes this pass evicts; growth
            // in the tenants during the pass is not seen.
            AtomicLong currentSize = new AtomicLong(tenantCaches.values().stream().mapToLong(LruBinaryCache::getTotalSize).sum());

            if (currentSize.get() >= maxTotalSize && log.isDebugEnabled()) {
                log.debug("Cleaning files cache entries: {} files have a total size {}, maxTotalSize {}",
                        tenantCaches.values().stream().mapToLong(LruBinaryCache::getCacheSize).sum(),
                        StorageUnit.toReadableString(currentSize.get()), StorageUnit.toReadableString(maxTotalSize));
            }

            // Starts each pass with an empty queue so candidates left from an earlier pass are not
            // reused.
            coldestEntriesQueue = new TreeSet<>();
            lastEvictionTenant = null;

            // Stops when the total is under the limit or when a removal fails. When no tenant
            // offers a candidate, evictColdestEntry throws, and the catch below logs that as an
            // error.
            while (currentSize.get() > maxTotalSize) {
                if (!evictColdestEntry(nbFilesRemoved, currentSize)) {
                    break;
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("Cleaned {} from cache. Current size {}", nbFilesRemoved, StorageUnit.toReadableString(currentSize.get()));
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            cacheCleanerSemaphore.release();
        }
    }

    private void updateColdestEntries() {
        // A fresh pass or an empty queue gathers candidates from every tenant; a
        // TenantBinariesCache returns none while it is at or below its minimum.
        if (lastEvictionTenant == null || coldestEntriesQueue.isEmpty()) {
            tenantCaches.values().forEach(tenantCache -> coldestEntriesQueue.addAll(tenantCache.getColdestEntries()));
            return;
        }
        // Otherwise only the last evicted tenant's coldest entry has changed, so only that tenant
        // is queried again; if it was removed in the meantime, nothing is added.
        LruBinaryCache cache = tenantCaches.get(lastEvictionTenant);
        if (cache == null) {
            return;
        }
        coldestEntriesQueue.addAll(cache.getColdestEntries());
    }

    /**
     * @return false when the coldest entry's file could not be removed, as it would be the coldest again
     */
    private boolean evictColdestEntry(AtomicInteger nbFilesRemoved, AtomicLong currentSize) {
        log.debug("Iteration, current size: {}", currentSize.get());
        updateColdestEntries();
        TenantLruEntry min = coldestEntriesQueue.pollFirst();
        if (min == null) {
            lastEvictionTenant = null;
            throw new IllegalStateException("No more entries to evict");
        }
        // The tenant may have been removed through removeCache after its entry was queued. Its
        // entry is then dropped without counting its size, and the next iteration refills from all
        // tenants.
        LruBinaryCache tenantCache = tenantCaches.get(min.tenant());
        if (tenantCache == null) {
            log.debug("Finished Iteration, tenant {} was evicted", min.tenant());
            lastEvictionTenant = null;
            return true;
        }

        boolean removed = tenantCache.remove(min.lruEntry().getSha1());
        // Subtracts the entry's recorded size from the running total only when the tenant cache
        // reports success.
        if (removed) {
            nbFilesRemoved.getAndIncrement();
            currentSize.addAndGet(-min.lruEntry().getFileSize());
        }

        // Recorded even after a failed removal, so any later refresh queries this tenant.
        lastEvictionTenant = min.tenant();
        log.debug("Finished Iteration, current size: {}", currentSize.get());
        return removed;
    }

    @Override
    public void removeCache(String tenant) {
        tenantCaches.remove(tenant);
    }
}
