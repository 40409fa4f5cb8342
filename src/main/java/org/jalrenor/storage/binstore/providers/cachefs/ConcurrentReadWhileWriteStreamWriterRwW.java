/*
 * RwW variant of the cache-fs read-while-write writer. It reserves temp-folder quota when built
 * and, after the upstream copy closes, checks for errors, a complete read and a matching SHA1. It
 * then reuses an existing cache file of equal length or moves the temp file into place. Inherited
 * state is read through accessors, and the return value tells the base class whether the temp file
 * was consumed.
 */
package org.jalrenor.storage.binstore.providers.cachefs;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;
import org.jalrenor.storage.binstore.multi.ClosedAction;
import org.jalrenor.storage.binstore.multi.CommonReadWhileWriteStreamWriterRwW;
import org.jalrenor.storage.binstore.quota.BinaryStoreTempFolderType;
import org.jalrenor.storage.binstore.utils.TmpFileHelper;

@Slf4j
class ConcurrentReadWhileWriteStreamWriterRwW extends CommonReadWhileWriteStreamWriterRwW {

    private final File destinationFile;
    private final FileAccessedAction fileAccessedAction;
    private final String expectedSha1;

    protected ConcurrentReadWhileWriteStreamWriterRwW(
        @Nonnull final InputStream in,
        @Nonnull final File tempFile,
        @Nonnull final File destinationFile,
        @Nonnull final FileAccessedAction fileAccessedAction,
        @Nonnull final ClosedAction closedAction,
        @Nonnull StorageMetricRegistry storageMetricRegistry,
        @Nullable String expectedSha1,
        long expectedLength) throws IOException {

        // Checksum computation is enabled only when an expected SHA1 is given; the metric registry
        // goes to the base class.
        super(in, tempFile, closedAction, destinationFile.getName(), expectedSha1 != null, storageMetricRegistry);
        this.fileAccessedAction = fileAccessedAction;
        this.destinationFile = destinationFile;
        this.expectedSha1 = expectedSha1;
        // Quota is taken after construction, so the reservation is tied to this temp file and the
        // expected length.
        TmpFileHelper.getQuotaTracker().allocate(BinaryStoreTempFolderType.CACHE_FS, tempFile, expectedLength);
    }

    @Override
    protected boolean myAfterClose() throws IOException {
        if (getSomethingWrong() != null) {
            log.error("Something went wrong saving the cached file! for path {}", destinationFile, getSomethingWrong());
            return true;
        }

        if (!isFullyRead()) {
            log.debug("Did not fully read entry {}. Not using temp file.", destinationFile);
            return true;
        }

        // Calculate SHA1 for cache population.
        if (validateChecksum) {
            // The digest is computed only after the full read, and any mismatch keeps the data out
            // of the cache.
            sha1Sum.calc();
            if (!sha1Sum.getChecksum().equals(expectedSha1)) {
                log.warn("Calculated wrong sha1 from stream. Expected: {}, Calculated: {}. The file will not be populated to cache",
                        expectedSha1, sha1Sum.getChecksum());
                return true;
            }
        }

        File cachedFile = destinationFile;
        if (cachedFile.exists()) {
            // A cache file written by another download is checked against the temp file's length,
            // which is skipped when the temp file no longer exists.
            if (getTempFile().exists() && cachedFile.length() != getTempFile().length()) {
                log.error("After read, found a cached file: '{}' but length is {} not {}",
                        destinationFile, cachedFile.length(), getTempFile().length());
                return true;
            }
            fileAccessedAction.fileAccessed(cachedFile);
            return true;
        } else {
            // Returning false after the move tells the base class the temp file was used as the
            // cache file.
            moveTempFileTo(cachedFile);
            return false;
        }
    }

    /**
     * Moves through the inherited saved-to-file stream, then reports the access only if the
     * destination now exists.
     */
    public void moveTempFileTo(File cachedFile) throws IOException {
        savedToFileInputStream.moveTempFileTo(cachedFile);
        if(cachedFile.exists()) {
            fileAccessedAction.fileAccessed(cachedFile);
        }
    }
}
