/*
 * Gives each addCache call a standalone LRUCache, ignores tenant and minTotalSize, and keeps no
 * reference to the cache it returns. Each such cache enforces its own maximum when entries are
 * added, so there is no shared cleanup and no tenant registry, and cleanUp and removeCache have
 * nothing to do.
 */
package org.jalrenor.storage.binstore.providers.cachefs;

import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;

public class SingleTenantCacheManager implements CacheManager {
    @Override
    public LruBinaryCache addCache(ExecutorService executorService, long sleepQuietPeriod, Path binariesDirPath, Consumer<Boolean> cacheSyncedHook, Function<String, Boolean> fileRemover, long maxTotalSize, long minTotalSize, StorageMetricRegistry storageMetricRegistry, String tenant) {
        return new LRUCache(executorService, sleepQuietPeriod, binariesDirPath, cacheSyncedHook, fileRemover, maxTotalSize, storageMetricRegistry);
    }

    @Override
    public void cleanUp() {
        /* Doesn't cache cleanups for single tenant */
    }

    @Override
    public void removeCache(String tenant) {
        /* Doesn't cache cleanups for single tenant */
    }
}
