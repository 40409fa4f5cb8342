package org.jalrenor.storage.binstore.providers.cachefs;

import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.function.Function;

import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;

public interface CacheManager {

    LruBinaryCache addCache(
            ExecutorService executorService,
            long maxCacheSize,
            Path binariesDirPath,
            Consumer<Boolean> cacheSyncedHook,
            Function<String, Boolean> exclusionFilter,
            long syncSleepInterval,
            long maxEntries,
            StorageMetricRegistry storageMetricRegistry,
            String rootNodeId
    );

    void cleanUp();

    void removeCache(String rootNodeId);
}
