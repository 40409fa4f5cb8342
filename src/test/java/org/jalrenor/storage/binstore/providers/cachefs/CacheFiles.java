package org.jalrenor.storage.binstore.providers.cachefs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.jalrenor.storage.binstore.metrics.BinaryStoreMetric;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistryImpl;

/**
 * A cache folder laid out as the file providers do (sha1 files under their 2-char folder), with a remover that
 * deletes the files and records their names.
 */
class CacheFiles {

    final Path dir;
    /**
     * A concurrent list, so the remover can record names from any thread.
     */
    final List<String> removed = new CopyOnWriteArrayList<>();
    final StorageMetricRegistryImpl metrics = new StorageMetricRegistryImpl();
    /**
     * Gives the delete result, which is false when the file was already gone.
     */
    final Function<String, Boolean> remover = sha1 -> {
        removed.add(sha1);
        return file(sha1).delete();
    };

    CacheFiles(Path dir) {
        this.dir = dir;
    }

    File add(String sha1, int size) throws IOException {
        File file = file(sha1);
        Files.createDirectories(file.toPath().getParent());
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    File file(String sha1) {
        return dir.resolve(sha1.substring(0, 2)).resolve(sha1).toFile();
    }

    long evictedBytes() {
        return (long) metrics.collectAndMap(List.of(BinaryStoreMetric.cacheEvictedBytes)).getFirst().getValue();
    }

    /** Lets the clock move, so that the next access is strictly later. */
    static void tick() throws InterruptedException {
        // 3 ms is enough for a millisecond clock to advance between accesses.
        Thread.sleep(3);
    }
}
