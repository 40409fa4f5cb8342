/*
 * Rebuilds cache entries from files already on disk, usually as a background task. It walks the
 * binaries directory, passes each file to an entry callback and skips temporary-directory
 * subtrees. A failed walk is retried after a quiet-period sleep, for at most three attempts in
 * all. The sync hook then reports once whether any walk finished.
 */
package org.jalrenor.storage.binstore.providers.cachefs;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.EnumSet;
import java.util.function.Consumer;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.binstore.providers.FileBinaryProviderBase;
import org.jalrenor.storage.util.StorageExceptionUtils;

@Slf4j
class CacheSyncRunnable implements Runnable {
    private final Path binariesDirPath;
    private final long sleepQuietPeriod;
    /**
     * Called once per visited file; if it throws, the error is logged and the walk goes on.
     */
    private final Consumer<Path> initEntryAccessed;
    /**
     * Gets true only after a walk finishes without throwing, and false after three failed walks or
     * an interrupted sleep.
     */
    private final Consumer<Boolean> cacheSyncedHook;

    CacheSyncRunnable(final Path binariesDirPath, final long sleepQuietPeriod, final Consumer<Path> initEntryAccessed, final Consumer<Boolean> cacheSyncedHook) {
        this.binariesDirPath = binariesDirPath;
        this.sleepQuietPeriod = sleepQuietPeriod;
        this.initEntryAccessed = initEntryAccessed;
        this.cacheSyncedHook = cacheSyncedHook;
    }

    @Override
    public void run() {
        log.debug("Cache entries sync started");
        int count = 0;
        boolean synced = false;
        boolean shouldContinue = true;
        // Trace: count starts at 0, and each failure runs ++count, giving 1, 2 and then 3; 3 < 3
        // is false, so at most three walks happen.
        do {
            try {
                addCacheEntries(binariesDirPath);
                synced = true;
                shouldContinue = false;
            } catch (Exception e) {
                log.warn("Cache entries sync error: '{}'", e.getMessage());
                log.debug("Cache entries sync error: '{}'", e.getMessage(), e);
                // The sleep runs even after the third failure, before the loop condition ends the
                // retries.
                if (!sleepQuietPeriod()) {
                    shouldContinue = false;
                }
            }
        } while (shouldContinue && ++count < 3);
        // Runs exactly once per run(), whether the walk succeeded, failed three times or was
        // interrupted.
        cacheSyncedHook.accept(synced);
    }

    private void addCacheEntries(final Path binariesDirPath) throws IOException {
        // FOLLOW_LINKS makes the walk enter symlinked directories and visit the files they point
        // to, with no depth limit.
        Files.walkFileTree(binariesDirPath, EnumSet.of(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE,
                new SimpleFileVisitor<Path>() {
                    @Override
                    @NonNull
                    public FileVisitResult preVisitDirectory(Path dir, @NonNull BasicFileAttributes attrs) {
                        // The root is always entered, even when its own name contains the temp
                        // marker.
                        if (binariesDirPath.equals(dir)) {
                            return FileVisitResult.CONTINUE;
                        }
                        // Any directory whose name contains the temp marker is skipped with all
                        // its contents, so in-progress temp files never become cache entries.
                        return dir.getFileName().toString().contains(FileBinaryProviderBase.TEMP_DIR_NAME) ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
                    }

                    @Override
                    @NonNull
                    public FileVisitResult visitFileFailed(Path file, @NonNull IOException e) {
                        // A file that can't be read is logged and skipped, so it doesn't abort the
                        // walk and cause a retry.
                        StorageExceptionUtils.debugOrWarn(log, "Error while sync file to cache: " + file.toString(), e);
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    @NonNull
                    public FileVisitResult visitFile(Path file, @NonNull BasicFileAttributes attrs) {
                        try {
                            initEntryAccessed.accept(file);
                        } catch (Exception e) {
                            log.error("Unable to add cache entry '{}'", file);
                        }
                        return FileVisitResult.CONTINUE;
                    }
                });
    }

    /**
     * Returns whether the retry loop may go on: true at once for a zero or negative period, false
     * only when interrupted.
     */
    private boolean sleepQuietPeriod() {
        if (sleepQuietPeriod <= 0L) {
            return true;
        }
        try {
            Thread.sleep(sleepQuietPeriod);
            return true;
        } catch (InterruptedException e) {
            log.debug("Cache entries sync interrupted");
            // Restores the interrupt flag that sleep cleared, so the executor or caller can still
            // see it.
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
