package org.jalrenor.storage.binstore.providers.cachefs;

import static org.jalrenor.storage.binstore.manager.TestChains.put;
import static org.jalrenor.storage.binstore.manager.TestChains.request;
import static org.jalrenor.storage.binstore.manager.TestChains.sha1;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.manager.BinaryProviderManagerImpl;
import org.jalrenor.storage.binstore.manager.TestChains;
import org.jalrenor.storage.binstore.metrics.BinaryStoreMetric;
import org.jalrenor.storage.binstore.providers.FileBinaryProvider;
import org.jalrenor.storage.binstore.providers.base.CacheStorageInfoImpl;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A cache-fs over file-system chain, the binaries stored in file-system only.
 */
class FileCacheProviderTest {

    @TempDir
    Path dir;
    BinaryProviderManagerImpl manager;
    FileCacheProvider cache;
    FileBinaryProvider fs;

    /**
     * Builds cache-fs over file-system with maxCacheSize in bytes. It then waits up to 500 × 10 ms
     * = 5 s for the cache's initial sync, since the tests assert on cached byte counts.
     */
    void start(long maxCacheSize) throws Exception {
        manager = TestChains.build("""
                <config version="1">
                    <chain template="cache-fs"/>
                    <provider id="cache-fs" type="cache-fs"><maxCacheSize>%d</maxCacheSize></provider>
                </config>""".formatted(maxCacheSize), dir);
        cache = (FileCacheProvider) manager.getFirstBinaryProvider();
        fs = manager.getFileBinaryProvider();
        for (int i = 0; i < 500 && !cache.isCacheSynced(); i++) {
            Thread.sleep(10);
        }
        assertTrue(cache.isCacheSynced());
    }

    @AfterEach
    void stop() {
        if (manager != null) {
            manager.destroy();
        }
    }

    String storeInFileSystem(byte[] content) throws IOException {
        String sha1 = sha1(content);
        put(fs.getFile(sha1), content);
        return sha1;
    }

    byte[] read(String sha1) {
        try (InputStream in = cache.getStream(request(sha1))) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    long cachedBytes() {
        // Bytes currently held by the cache.
        return ((CacheStorageInfoImpl) cache.getStorageInfo()).getUsedCacheSpace();
    }

    String[] tempFiles() {
        // The cache's temp files under _pre; the tests expect none left after a read.
        return cache.getBinariesDir().toPath().resolve("_pre").toFile().list();
    }

    @Test
    void concurrentReadersShareOneFetchThenTheCacheServes() throws Exception {
        start(100_000_000);
        // 3 MiB from a seeded Random, so the content is the same on every run.
        byte[] content = new byte[3 * 1024 * 1024];
        new Random(7).nextBytes(content);
        String sha1 = storeInFileSystem(content);

        InputStream first = cache.getStream(request(sha1));
        // file-system no longer has it: a second fetch would fail, so the second reader must join the first fetch
        Files.delete(fs.getFile(sha1).toPath());
        InputStream second = cache.getStream(request(sha1));
        // Both streams are read to the end and closed in parallel.
        CompletableFuture<byte[]> firstRead = CompletableFuture.supplyAsync(() -> readAndClose(first));
        CompletableFuture<byte[]> secondRead = CompletableFuture.supplyAsync(() -> readAndClose(second));
        assertArrayEquals(content, firstRead.get(30, TimeUnit.SECONDS));
        assertArrayEquals(content, secondRead.get(30, TimeUnit.SECONDS));
        // internalMultiRead counts 1: the second reader joined the first fetch.
        assertEquals(1.0, cache.getStorageMetricRegistry()
                .collectAndMap(List.of(BinaryStoreMetric.internalMultiRead)).getFirst().getValue());

        assertTrue(cache.getFile(sha1).exists());
        assertEquals(content.length, cachedBytes());
        // The finished fetch leaves no temp file behind.
        assertEquals(0, tempFiles().length);
        // The binary now lives only in the cache, which still reports and serves it.
        assertFalse(fs.exists(sha1));
        assertTrue(cache.exists(sha1));
        assertArrayEquals(content, read(sha1));
    }

    private static byte[] readAndClose(InputStream in) {
        try (in) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    void sha1MismatchKeepsTheCacheClean() throws Exception {
        start(1_000_000);
        byte[] content = "not what the sha1 says".getBytes(StandardCharsets.UTF_8);
        // The content is stored under the sha1 of other bytes.
        String wrongSha1 = sha1("something else".getBytes(StandardCharsets.UTF_8));
        put(fs.getFile(wrongSha1), content);

        // The reader still gets the bytes, but they are not kept in the cache.
        assertArrayEquals(content, read(wrongSha1));
        assertFalse(cache.getFile(wrongSha1).exists());
        assertEquals(0, cachedBytes());
        assertEquals(0, tempFiles().length);
    }

    @Test
    void missingBinaryFails() throws Exception {
        start(1_000_000);
        String sha1 = sha1(new byte[]{1});
        assertThrows(BinaryNotFoundException.class, () -> cache.getStream(request(sha1)));
        assertFalse(cache.exists(sha1));
        assertEquals(0, tempFiles().length);
    }

    @Test
    void overTheMaximumTheColdestIsEvicted() throws Exception {
        // 250 bytes hold two 100-byte binaries but not three.
        start(250);
        String a = storeInFileSystem(filled('a'));
        String b = storeInFileSystem(filled('b'));
        String c = storeInFileSystem(filled('c'));
        read(a);
        // The sleeps give each read a distinct access time.
        Thread.sleep(5);
        read(b);
        Thread.sleep(5);
        read(a); // a is now more recent than b
        Thread.sleep(5);
        read(c);

        // b was read least recently, so it is evicted, leaving a and c: 2 × 100 = 200 bytes.
        assertFalse(cache.getFile(b).exists());
        assertTrue(cache.getFile(a).exists() && cache.getFile(c).exists());
        assertEquals(200, cachedBytes());
        // exists looks down the chain, so b is still found in file-system.
        assertTrue(cache.exists(b)); // still in file-system
        assertArrayEquals(filled('b'), read(b));
    }

    private static byte[] filled(char value) {
        // 100 bytes each, all set to the given char.
        byte[] content = new byte[100];
        Arrays.fill(content, (byte) value);
        return content;
    }
}
