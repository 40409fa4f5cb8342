package org.jalrenor.storage.binstore.cleanup;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Cleans up a temp dir on given filtering criteria
 */
@Slf4j
@AllArgsConstructor
public class PreTempDirCleanupRunnable implements Runnable {

    private final File tempDir;
    /**
     * Age threshold in seconds; the filter converts it to milliseconds, so 3600 keeps files
     * modified within the last hour.
     */
    private final long cutoffTime;
    private final String prefixString;

    @Override
    public void run() {
        log.info("Cleanup temp dir {} entries started", tempDir.getAbsolutePath());
        long startTime = System.currentTimeMillis();
        File[] candidatesForDeletion = tempDir.listFiles(createFileFilter(startTime));

        // listFiles returns null when the directory is missing or cannot be read.
        if (candidatesForDeletion == null || candidatesForDeletion.length == 0) {
            log.info("Could not list files in temp dir '{}'. It may not exist or has no candidates for deletion",
                    tempDir.getAbsolutePath());
            return;
        }

        int successfulCount = 0;
        int failedCount = 0;
        long totalDeletedBytes = 0;

        for (File file : candidatesForDeletion) {
            long deletedBytes = removeFile(file);
            // Only -1 marks a failure, so an empty file (0 bytes) still counts as deleted.
            if (deletedBytes > -1L) {
                successfulCount++;
                totalDeletedBytes += deletedBytes;
            } else {
                // file failed to be deleted for some reason
                failedCount++;
            }
        }
        log.info("Cleanup temp dir {} of {} entries with total size {} finished. {} files failed to be cleaned up",
                tempDir.getAbsolutePath(), successfulCount, totalDeletedBytes, failedCount);
    }

    protected FileFilter createFileFilter(long startTime) {
        return file -> {
            // check that we have a candidate file that matches our patterns
            long lastModified = file.lastModified();
            long diff = System.currentTimeMillis() - lastModified;
            // A lastModified of 0 means the time could not be read, so such files are skipped.
            // Files modified after startTime are also skipped.
            return file.isFile() &&
                    lastModified > 0 &&
                    file.getName().startsWith(prefixString) &&
                    lastModified < startTime &&
                    diff > TimeUnit.SECONDS.toMillis(cutoffTime);
        };
    }

    protected long removeFile(File file) {
        // The length is read before deleting, because afterwards it cannot be read.
        try {
            // delete the file if it still exists
            long length = file.length();
            log.trace("Removing file {} of size {}", file.getName(), length);
            if (!Files.deleteIfExists(file.toPath())) {
                //if file was not deleted it might have been removed by another thread
                return -1L;
            }
            return length;
        } catch (Exception e) {
            //handle any other exceptions here
            log.warn("Unable to delete file '{}' for tempDir cleanup due to '{}'", file, e.getMessage());
        }
        return -1L;
    }
}
