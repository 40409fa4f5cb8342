package org.jalrenor.storage.binstore.providers.cachefs;

import jakarta.annotation.Nonnull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.BinaryStoreContext;
import org.jalrenor.storage.binstore.ifc.ContextListener;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.StorageInfo;
import org.jalrenor.storage.binstore.providers.FileBinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.CacheStorageInfoImpl;

/**
 * The {@code cache-fs} provider: a file cache in front of its next provider. A binary it lacks is fetched once from
 * the next provider, served to every concurrent reader while it is written to a temp file, checked against its sha1
 * and then moved into the cache; the least recently used binaries are evicted when the cache grows over
 * {@value #MAX_CACHE_SIZE_PARAM} bytes.
 * <p>
 * Params: {@value #CACHE_DIR_PARAM} (default {@code cache}), {@value #MAX_CACHE_SIZE_PARAM} (bytes, default 5 GB),
 * {@value #MIN_CACHE_SIZE_PARAM} (bytes the multi-tenant eviction leaves a tenant, default 0),
 * {@value #SYNC_QUIET_PERIOD_PARAM} (ms the sync of existing cache files waits before a retry, default 60000),
 * {@value #VALIDATE_CHECKSUM_PARAM} (default true), {@value #PARALLEL_DOWNLOAD_WINDOW_PARAM} (ms readers may join a
 * fetch, default 60000).
 */
@Slf4j
@BinaryProviderClassInfo(nativeName = "cache-fs")
public class FileCacheProvider extends FileBinaryProviderBase {

    public static final String CACHE_DIR_PARAM = "cacheProviderDir";
    public static final String MAX_CACHE_SIZE_PARAM = "maxCacheSize";
    public static final String MIN_CACHE_SIZE_PARAM = "minCacheSize";
    public static final String SYNC_QUIET_PERIOD_PARAM = "cacheSyncQuietPeriod";
    public static final String VALIDATE_CHECKSUM_PARAM = "validateChecksum";
    public static final String PARALLEL_DOWNLOAD_WINDOW_PARAM = "parallelDownloadWindow";

    private LruBinaryCache lruCache;
    private ConcurrentReadInputStreamHandlerRwW inputStreamHandler;
    private long maxCacheSize;
    /**
     * Whether the files found in the cache directory at start are in the LRU.
     */
    @Getter
    private volatile boolean cacheSynced;

    @Override
    protected String getBinariesDirParamName() {
        return CACHE_DIR_PARAM;
    }

    @Override
    protected String getDefaultBinariesDirName() {
        return "cache";
    }

    @Override
    public void initialize() {
        super.initialize();
        if (next() == null) {
            throw new IllegalStateException("The cache provider " + getId() + " needs a next provider");
        }
        maxCacheSize = getLongParam(MAX_CACHE_SIZE_PARAM, 5_000_000_000L);
        BinaryStoreContext context = getCallback().getBinaryStoreContext();
        CacheManager cacheManager = getCallback().getCacheManager();
        // The LRU runs one sync of the existing files on it; the executor ends once that is done
        ExecutorService syncExecutor = context.getExecutorFactory().newFixedThreadPool(1, "cache-fs-sync-%s", false);
        try {
            lruCache = cacheManager.addCache(syncExecutor, getLongParam(SYNC_QUIET_PERIOD_PARAM, 60_000L),
                    getBinariesDir().toPath(), this::cacheSynced, this::removeCachedFile, maxCacheSize,
                    getLongParam(MIN_CACHE_SIZE_PARAM, 0L), storageMetricRegistry, context.getTenantId());
        } finally {
            syncExecutor.shutdown();
        }
        inputStreamHandler = new ConcurrentReadInputStreamHandlerRwW(getLongParam(PARALLEL_DOWNLOAD_WINDOW_PARAM, 60_000L),
                this, getCallback().getTraceIdSupplier(), getBooleanParam(VALIDATE_CHECKSUM_PARAM, true), storageMetricRegistry);
        getCallback().registerContextListener(new ContextListener() {
            @Override
            public void contextCreated(BinaryStoreContext created) {
                // nothing to start
            }

            @Override
            public void contextDestroyed() {
                cacheManager.removeCache(context.getTenantId());
            }
        });
    }

    private void cacheSynced(boolean success) {
        cacheSynced = true;
        log.info("Cache {} synced its existing files{}: {} files, {} bytes", getId(), success ? "" : " with errors",
                lruCache == null ? "?" : lruCache.getCacheSize(), lruCache == null ? "?" : lruCache.getTotalSize());
    }

    /**
     * The LRU's file remover: deletes the cached file.
     *
     * @return false if it exists and could not be deleted
     */
    private boolean removeCachedFile(String sha1) {
        try {
            return super.deleteLocal(sha1);
        } catch (IllegalArgumentException e) {
            log.warn("Cache {} holds a file that is not a binary: {}", getId(), sha1);
            return false;
        }
    }

    /**
     * Records an access to a cached file in the LRU, adding it when new.
     */
    public void entryAccessed(File cachedFile) {
        lruCache.entryAccessed(cachedFile);
    }

    /**
     * A cached binary is read from its file; any other is fetched once from the next provider for all concurrent
     * readers and then kept in the cache.
     */
    @Override
    @Nonnull
    public InputStream getStream(BinaryElementRequest request) {
        InputStream cached = openLocal(request.getSha1());
        if (cached != null) {
            entryAccessed(getFile(request.getSha1()));
            return cached;
        }
        try {
            return inputStreamHandler.getStream(request);
        } catch (IOException e) {
            throw new BinaryStorageException("Cache " + getId() + " failed to fetch binary " + request.getSha1(), e);
        }
    }

    @Override
    protected boolean deleteLocal(String sha1) {
        return lruCache.remove(sha1);
    }

    @Override
    public boolean isActivelyUsed(String checksum) {
        return inputStreamHandler.isConcurrentDownloadInProgress(new BinaryElementRequest(checksum, Map.of()))
                || super.isActivelyUsed(checksum);
    }

    /**
     * @return the space of the disk of the cache, with the cache's used, free and maximum bytes and the age in
     * seconds of its least recently used binary
     */
    @Override
    @Nonnull
    public StorageInfo getStorageInfo() {
        StorageInfo disk = super.getStorageInfo();
        long used = lruCache.getTotalSize();
        long oldestAccess = lruCache.getMinLruEntryValue(entry -> entry.getLastAccess().get());
        long oldestAgeSeconds = oldestAccess > 0 ? Math.max(0, System.currentTimeMillis() - oldestAccess) / 1000 : 0;
        return new CacheStorageInfoImpl(disk.getTotalSpace(), disk.getUsedSpace(), disk.getFreeSpace(),
                disk.getUsageSpaceInPercent(), disk.getFreeSpaceInPercent(), Math.max(0, maxCacheSize - used), used,
                maxCacheSize, oldestAgeSeconds);
    }
}
