package org.jalrenor.storage.binstore.providers.cachefs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Covers the initial sync, access tracking and eviction of one cache, using the three 100-byte
 * files created before each test.
 */
class SingleTenantCacheManagerTest {

    @TempDir
    Path dir;
    CacheFiles files;
    ExecutorService executor = Executors.newSingleThreadExecutor();

    @BeforeEach
    void setUp() throws Exception {
        files = new CacheFiles(dir);
        files.add("aa01", 100);
        files.add("bb02", 100);
        files.add("cc03", 100);
        Files.createDirectories(dir.resolve("_pre"));
        // A temp file under _pre that the sync must skip. Counted, its 1000 bytes would change
        // every size asserted below.
        Files.write(dir.resolve("_pre").resolve("dbRecord123.tmp"), new byte[1000]);
    }

    @AfterEach
    void tearDown() {
        executor.shutdownNow();
    }

    /**
     * Minimum size 0. Returns only after the sync has reported success.
     */
    private LruBinaryCache startCache(long maxTotalSize) throws Exception {
        CompletableFuture<Boolean> synced = new CompletableFuture<>();
        LruBinaryCache cache = new SingleTenantCacheManager().addCache(executor, 0, dir, synced::complete,
                files.remover, maxTotalSize, 0, files.metrics, "tenant");
        assertTrue(synced.get(10, TimeUnit.SECONDS));
        return cache;
    }

    @Test
    void syncsExistingFilesButNotTempFolder() throws Exception {
        LruBinaryCache cache = startCache(1000);
        assertEquals(3, cache.getCacheSize());
        assertEquals(300, cache.getTotalSize());
    }

    @Test
    void entryAccessedAddsAndRefreshes() throws Exception {
        LruBinaryCache cache = startCache(1000);
        // The oldest last access right after the sync. Once all files are refreshed after a tick,
        // this minimum has to rise.
        long syncedAccess = cache.getMinLruEntryValue(e -> e.getLastAccess().get());
        CacheFiles.tick();
        cache.entryAccessed(files.add("dd04", 50));
        assertEquals(4, cache.getCacheSize());
        assertEquals(350, cache.getTotalSize());
        for (String sha1 : List.of("aa01", "bb02", "cc03")) {
            cache.entryAccessed(files.file(sha1));
        }
        // Refreshing entries that are already cached leaves the total at 350.
        assertEquals(350, cache.getTotalSize());
        assertTrue(cache.getMinLruEntryValue(e -> e.getLastAccess().get()) > syncedAccess);
    }

    @Test
    void overMaximumEvictsColdestThroughRemover() throws Exception {
        // The maximum equals the 300 bytes synced, so any addition evicts. The access order below
        // leaves bb02 coldest, then cc03.
        LruBinaryCache cache = startCache(300);
        CacheFiles.tick();
        cache.entryAccessed(files.file("cc03"));
        CacheFiles.tick();
        cache.entryAccessed(files.file("aa01"));
        CacheFiles.tick();
        // 300 + 150 = 450. Removing bb02 leaves 350, still over 300, so cc03 goes too: 250 remain
        // and 200 bytes are evicted.
        cache.entryAccessed(files.add("dd04", 150));
        // bb02 (100) is the coldest, then cc03 (100): both must go to get from 450 down to 300
        assertEquals(List.of("bb02", "cc03"), files.removed);
        assertFalse(files.file("bb02").exists());
        assertEquals(250, cache.getTotalSize());
        assertEquals(200, files.evictedBytes());
    }
}
