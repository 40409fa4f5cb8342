package org.jalrenor.storage.binstore.providers.cachefs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.opentracing.noop.NoopTracerFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jalrenor.storage.binstore.concurrent.BinaryStoreExecutorFactoryImpl;
import org.jalrenor.storage.binstore.metrics.ThreadPoolMetricsCollector;
import org.jalrenor.storage.opentracing.legacy.BinaryStoreLegacyTracer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each tenant cache is registered with one manager. Every cache evicts against its own maximum,
 * while cleanUp evicts across tenants down to the manager's total and keeps each tenant's minimum.
 */
class MultiTenantCacheManagerTest {

    @TempDir
    Path dir;
    /**
     * addCache runs its initial sync on this executor. It is shut down after each test so no sync
     * outlives the test's temp folder.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();

    @AfterEach
    void tearDown() {
        executor.shutdownNow();
    }

    /**
     * Blocks until the sync callback reports true, for up to 10 seconds, so the sizes asserted
     * afterwards already include the files found on disk.
     */
    private LruBinaryCache addCache(CacheManager manager, CacheFiles files, long max, long min) throws Exception {
        CompletableFuture<Boolean> synced = new CompletableFuture<>();
        LruBinaryCache cache = manager.addCache(executor, 0, files.dir, synced::complete, files.remover, max, min,
                files.metrics, files.dir.getFileName().toString());
        assertTrue(synced.get(10, TimeUnit.SECONDS));
        return cache;
    }

    private static MultiTenantCacheManager manager(long maxTotalSize) {
        return new MultiTenantCacheManager(maxTotalSize, new BinaryStoreExecutorFactoryImpl(new ThreadPoolMetricsCollector(),
                new BinaryStoreLegacyTracer(NoopTracerFactory.create())), null);
    }

    @Test
    void tenantCacheSyncsAndEvictsOverItsOwnMaximum() throws Exception {
        CacheFiles files = new CacheFiles(dir.resolve("t1"));
        files.add("aa01", 100);
        files.add("bb02", 100);
        Files.createDirectories(files.dir.resolve("_pre"));
        Files.write(files.dir.resolve("_pre").resolve("dbRecord1.tmp"), new byte[1000]);
        // The 1000-byte file under _pre is not counted: only the two 100-byte entries make up the
        // 200.
        LruBinaryCache cache = addCache(manager(10_000), files, 250, 0);
        assertEquals(2, cache.getCacheSize());
        assertEquals(200, cache.getTotalSize());

        // The tick makes the next accesses newer than the synced ones. aa01 is refreshed, so
        // adding cc03 (300 over a maximum of 250) evicts bb02 and leaves 200.
        CacheFiles.tick();
        cache.entryAccessed(files.file("aa01"));
        cache.entryAccessed(files.add("cc03", 100));
        assertEquals(List.of("bb02"), files.removed);
        assertEquals(200, cache.getTotalSize());
        assertEquals(100, files.evictedBytes());
    }

    @Test
    void cleanUpEvictsAcrossTenantsDownToTotalAndKeepsTenantMinimum() throws Exception {
        // Five 100-byte files make 500 against a total of 200, so cleanUp has to evict 300 bytes.
        MultiTenantCacheManager manager = manager(200);
        CacheFiles t1 = new CacheFiles(dir.resolve("t1"));
        CacheFiles t2 = new CacheFiles(dir.resolve("t2"));
        LruBinaryCache c1 = addCache(manager, t1, 10_000, 0);
        // t2 keeps a minimum of 200, so at most one of its three files can go.
        LruBinaryCache c2 = addCache(manager, t2, 10_000, 200);
        // from the coldest: b1, a1, b2, a2, b3
        for (String sha1 : List.of("bb01", "aa01", "bb02", "aa02", "bb03")) {
            CacheFiles files = sha1.startsWith("a") ? t1 : t2;
            (sha1.startsWith("a") ? c1 : c2).entryAccessed(files.add(sha1, 100));
            CacheFiles.tick();
        }
        assertEquals(500, c1.getTotalSize() + c2.getTotalSize());

        // Eviction finishes asynchronously, so the sizes are polled for up to 10 seconds before
        // asserting.
        manager.cleanUp();
        long deadline = System.currentTimeMillis() + 10_000;
        while (c1.getTotalSize() + c2.getTotalSize() > 200 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        // t2 gives up its coldest only down to its minimum of 200; t1 gives up the rest
        assertEquals(List.of("bb01"), t2.removed);
        assertEquals(Set.of("aa01", "aa02"), Set.copyOf(t1.removed));
        assertEquals(0, c1.getTotalSize());
        assertEquals(200, c2.getTotalSize());
        assertEquals(100, t2.evictedBytes());
    }

    @Test
    void cleanUpStopsAtAColdestFileThatCannotBeRemoved() throws Exception {
        MultiTenantCacheManager manager = manager(100);
        CacheFiles t1 = new CacheFiles(dir.resolve("t1"));
        LruBinaryCache cache = addCache(manager, t1, 10_000, 0);
        cache.entryAccessed(t1.add("aa01", 100));
        CacheFiles.tick();
        cache.entryAccessed(t1.add("aa02", 100));
        // aa01 is the coldest entry and is deleted from disk, so its removal frees nothing. The
        // remover still records it, and the total stays at 200.
        Files.delete(t1.file("aa01").toPath());

        // If cleanup kept retrying the coldest file it would never return, so it is bounded by a
        // preemptive timeout.
        assertTimeoutPreemptively(Duration.ofSeconds(10), manager::asyncCleanup);
        assertEquals(List.of("aa01"), t1.removed);
        assertEquals(200, cache.getTotalSize());
    }
}
