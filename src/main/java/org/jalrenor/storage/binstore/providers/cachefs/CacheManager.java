/*
 * Contract for creating, cleaning up and removing LRU binary caches; each cache is built from a
 * directory, size bounds, a sync hook, a file remover, metrics and a tenant.
 */
package org.jalrenor.storage.binstore.providers.cachefs;

import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;

public interface CacheManager {

    /**
     * Takes both a maximum and a minimum total size, a hook that receives a boolean result, and a
     * remover that maps a string to a boolean.
     */
    LruBinaryCache addCache(
            ExecutorService executorService,
            long sleepQuietPeriod,
            Path binariesDirPath,
            Consumer<Boolean> cacheSyncedHook,
            Function<String, Boolean> fileRemover,
            long maxTotalSize,
            long minTotalSize,
            StorageMetricRegistry storageMetricRegistry,
            String tenant
    );

    void cleanUp();

    void removeCache(String rootNodeId);
}
