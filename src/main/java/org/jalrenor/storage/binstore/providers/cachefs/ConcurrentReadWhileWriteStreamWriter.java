/*
 * Read-while-write writer that fills a temp file from the upstream stream and, on close, decides
 * whether the data enters the cache. The temp-folder quota is reserved when it's built. After
 * close, errors, partial reads or checksum mismatches leave the cache untouched. Otherwise it
 * reuses a matching cache file or moves the temp file into place and reports the access.
 */
package org.jalrenor.storage.binstore.providers.cachefs;

import jakarta.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.jalrenor.storage.binstore.multi.ClosedAction;
import org.jalrenor.storage.binstore.multi.CommonReadWhileWriteStreamWriter;
import org.jalrenor.storage.binstore.quota.BinaryStoreTempFolderType;
import org.jalrenor.storage.binstore.utils.TmpFileHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConcurrentReadWhileWriteStreamWriter extends CommonReadWhileWriteStreamWriter {
    private static final Logger log = LoggerFactory.getLogger(ConcurrentReadWhileWriteStreamWriter.class);
    private final File destinationFile;
    private final FileAccessedAction fileAccessedAction;
    private final String expectedSha1;

    public ConcurrentReadWhileWriteStreamWriter(final InputStream in, final File tempFile, final File destinationFile,
            final FileAccessedAction fileAccessedAction, final ClosedAction closedAction,
            @Nullable String expectedSha1, long expectedLength) throws IOException {
        // The last argument turns on SHA1 computation in the base class only when an expected
        // checksum was given.
        super(in, tempFile, closedAction, destinationFile.getName(), expectedSha1 != null);
        this.fileAccessedAction = fileAccessedAction;
        this.destinationFile = destinationFile;
        this.expectedSha1 = expectedSha1;
        // Reserves quota for the temp file under the cache-fs folder type, sized from the expected
        // content length.
        TmpFileHelper.getQuotaTracker().allocate(BinaryStoreTempFolderType.CACHE_FS, tempFile, expectedLength);
    }

    @Override
    protected boolean myAfterClose() throws IOException {
        if (somethingWrong != null) {
            // Data copied after an error can't be trusted, so nothing is promoted.
            log.error("Something went wrong saving the cached file! for path {}", destinationFile, somethingWrong);
            return true;
        }

        if (!fullyRead) {
            // A reader that stopped early leaves a partial temp file, which must not become a
            // cache entry.
            log.debug("Did not fully read entry {}. Not using temp file.", destinationFile);
            return true;
        }

        // Calculate SHA1 for cache population.
        if (validateChecksum) {
            // The digest is finished only now, after the full read; a mismatch keeps the file out
            // of the cache.
            sha1Sum.calc();
            if (!sha1Sum.getChecksum().equals(expectedSha1)) {
                log.warn("Calculated wrong sha1 from stream. Expected: {}, Calculated: {}. The file will not be populated to cache",
                    expectedSha1, sha1Sum.getChecksum());
                return true;
            }
        }

        File cachedFile = destinationFile;
        // Another download may have stored the file first; a length mismatch is logged and left
        // alone, while an equal length only marks the entry accessed.
        if (cachedFile.exists()) {
            // If the temp file is gone, the length check is skipped and the existing file is
            // marked accessed.
            if (tempFile.exists() && cachedFile.length() != tempFile.length()) {
                log.error("After read, found a cached file: '{}' but length is {} not {}",
                        destinationFile, cachedFile.length(), tempFile.length());
                return true;
            }
            fileAccessedAction.fileAccessed(cachedFile);
        } else {
            moveTempFileTo(cachedFile);
        }
        return true;
    }

    @Override
    public void moveTempFileTo(File cachedFile) throws IOException {
        // Reports the access only if the destination exists after the move, so a move that didn't
        // produce a file registers no entry.
        super.moveTempFileTo(cachedFile);
        if(cachedFile.exists()) {
            fileAccessedAction.fileAccessed(cachedFile);
        }
    }
}
