/*
 * Lets any number of readers share one pass over a source stream. Each registered reader reads the
 * bytes already saved in the temp file, and once it has caught up it asks the writer to pull the
 * next chunk from the source under the writer's lock, which also feeds the SHA-1 sum when
 * validation is on. Readers join through getStream and leave through closeReader, both guarded by
 * readersMonitor. When the last reader leaves, the source is drained once, new readers are
 * refused, and completeClose keeps or deletes the temp file before running the closed action.
 */
package org.jalrenor.storage.binstore.multi;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.util.StorageExceptionUtils;
import org.jalrenor.storage.binstore.common.SavedToFileInputStreamRwW;
import org.jalrenor.storage.binstore.metrics.BinaryStoreMetric;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;
import org.jalrenor.storage.binstore.utils.Checksum;

/**
 * Common base for writers that save the source stream to a temp file while registered readers consume it.
 **/
@Slf4j
public abstract class CommonReadWhileWriteStreamWriterRwW {

    private final ClosedAction closedAction;
    protected final Checksum sha1Sum;

    protected final String binaryName;
    /**
     * Volatile so that getStream can reject readers without the lock once completeClose has set
     * it; no shown code clears it.
     */
    protected volatile boolean forbidReaderJoin;
    protected final boolean validateChecksum;
    /**
     * Makes consumeStreamFully run at most once, even when several readers in turn are the last to
     * close.
     */
    private final AtomicBoolean consumed;
    private final StorageMetricRegistry storageMetricRegistry;
    private final Map<String, ConcurrentReadWhileWriteStreamReaderRwW> readers;
    private final Object readersMonitor = new Object();
    protected SavedToFileInputStreamRwW savedToFileInputStream;

    protected CommonReadWhileWriteStreamWriterRwW(@Nonnull InputStream in, @Nonnull File tempFile, @Nonnull ClosedAction closedAction, @Nullable String binaryName, boolean validateChecksum,@Nonnull StorageMetricRegistry storageMetricRegistry) throws IOException {
        // The anonymous subclass fixes the parent's afterClose hook to false; the keep-or-delete
        // decision is taken by myAfterClose in completeClose.
        this.savedToFileInputStream = new SavedToFileInputStreamRwW(in, tempFile) {
            @Override
            protected boolean afterClose() {
                return false;
            }
        };
        this.sha1Sum = Checksum.sha1();
        this.binaryName = binaryName;
        this.closedAction = closedAction;
        this.validateChecksum = validateChecksum;
        this.consumed=new AtomicBoolean(false);
        this.readers = new ConcurrentHashMap<>();
        this.storageMetricRegistry = storageMetricRegistry;
    }

    InputStream getStream() throws FileNotFoundException {
        // Checked once without the lock as a fast path and again inside it, because completeClose
        // sets the flag while holding readersMonitor.
        if (forbidReaderJoin) {
            log.debug("Writer is closed, reader not added, outside of readersMonitor critical section");
            return null;
        }
        synchronized (readersMonitor) {
            if (forbidReaderJoin) {
                log.debug("Writer is closed, reader not added");
                return null;
            }
            FileInputStream fileInputStream = new FileInputStream(savedToFileInputStream.getTempFile());
            ConcurrentReadWhileWriteStreamReaderRwW reader = null;
            try {
                reader = new ConcurrentReadWhileWriteStreamReaderRwW(fileInputStream, this);
                readers.put(reader.getId(), reader);
                // Counts a multi-read whenever a registration leaves two or more readers active;
                // for example, the second and third joiners each increment it once.
                if (readers.size() > 1) {
                    storageMetricRegistry.inc(BinaryStoreMetric.internalMultiRead);
                }
                log.trace("added reader with temp file: {}", savedToFileInputStream.getTempFile());
                return reader;
            } catch (Exception e) {
                // On a failed registration, the map entry is undone if it was made and the file
                // handle is closed, then the exception is rethrown so the caller gets no stream.
                if (reader != null) {
                    readers.remove(reader.getId());
                }

                try {
                    fileInputStream.close();
                } catch (IOException closeException) {
                    log.debug("Failed to close FileInputStream after registration failure", closeException);
                }

                throw e;
            }
        }
    }

    private boolean readersExists() {
        return !readers.isEmpty();
    }

    void advanceIfNeeded(long readerCount, long readerSkipped, byte[] readerBuffer) throws IOException {
            // Re-checked under the writer's lock because another reader may have advanced the
            // source meanwhile; the lock is released after each chunk so readers interleave.
            // Example: a reader at count 100 with skipped 0 and a writer at 100 bytes counts as
            // behind, since <= requires the writer to be strictly ahead. A full 8192-byte chunk
            // brings the writer to 8292 and the loop stops.
            while (isWriterBehind(readerCount, readerSkipped)) {
                synchronized (this) {
                    if (isWriterBehind(readerCount, readerSkipped)) {
                        readFromDownstream(readerBuffer);
                    }
                }
            }
    }

    private void readFromDownstream(@Nonnull byte[] b) throws IOException {
        // The caller's buffer only carries the chunk for the checksum; readers take their data
        // from the temp file.
        int n = savedToFileInputStream.read(b);
        if (validateChecksum && n != -1) {
            sha1Sum.update(b, 0, n);
        }
        closeWriterIfNeeded();
    }

    private boolean isWriterBehind(long readerCount, long readerSkipped) {
        return !isFullyRead() && getBytesRead() <= readerCount + readerSkipped;
    }

    long getBytesRead() {
        return savedToFileInputStream.getBytesRead();
    }

    protected boolean isFullyRead() {
        return savedToFileInputStream.getFullyRead();
    }

    protected IOException getSomethingWrong() {
        return savedToFileInputStream.getSomethingWrong();
    }

    protected File getTempFile() {
        return savedToFileInputStream.getTempFile();
    }

    private void closeWriterIfNeeded() {
        if (savedToFileInputStream.getFullyRead()) {
            try {
                savedToFileInputStream.close();
            } catch (Exception e) {
                log.debug("Failed to close stream for path: {}", binaryName, e);
            }
        }
    }

    protected abstract boolean myAfterClose() throws IOException;

    private void consumeStreamFully() {
        if (savedToFileInputStream.isClosed()) {
            return;
        }
        try {
                // Long.MAX_VALUE as the reader position keeps the writer always behind, so this
                // loops until the source is fully read or a read throws.
                advanceIfNeeded(Long.MAX_VALUE, 0, new byte[8192]);
        } catch (IOException e) {
            log.info("Could not consume stream fully for destination: {}", binaryName);
            log.debug("Could not consume stream fully for destination: {}", binaryName, e);
        } catch (Exception e) {
            StorageExceptionUtils.debugOrWarn(log, "Failed to consume stream fully for destination: " + binaryName + ". InputStream: " + savedToFileInputStream.getClass().getSimpleName() + ". Cause: " + e.getMessage(), e);
        }
    }

    /**
     * The order matters. First the reader is unregistered. Then the source is drained outside the
     * monitor, so reading it does not block getStream. Finally the monitor is taken again because
     * a reader may have joined during the drain; that reader's own close later finishes the
     * shutdown, skipping the drain since consumed is already true.
     */
    void closeReader(@Nonnull String readerId) {
        synchronized (readersMonitor) {
            readers.remove(readerId);
            if (readersExists()) {
                return;
            }
        }
        if (consumed.compareAndSet(false,true)) {
            log.debug("Consuming stream fully before closing for path: {}", binaryName);
            consumeStreamFully();
        }
        synchronized (readersMonitor){
            // A true forbidReaderJoin means another closing thread already ran completeClose.
            if (forbidReaderJoin || readersExists()) {
                return;
            }
            completeClose();
        }
    }

    private void completeClose() {
        // Set first, still under readersMonitor, so no reader can register while the stream is
        // closed and the temp file is handled.
        forbidReaderJoin = true;

        try {
            savedToFileInputStream.close();
        } catch (Exception e) {
            log.debug("Failed to close stream for path: {}", binaryName, e);
        } finally {
            try {
                // The subclass is consulted only after a complete, error-free read; an incomplete
                // or failed read has its temp file deleted.
                if (getSomethingWrong() == null && isFullyRead()) {
                    boolean deleteFile = myAfterClose();
                    if (deleteFile) {
                        savedToFileInputStream.verifyTempDeleted();
                    }
                } else {
                    log.debug("Incomplete read, deleting temp file for: {}", getTempFile());
                    savedToFileInputStream.verifyTempDeleted();
                }
            } catch (Exception e) {
                savedToFileInputStream.verifyTempDeleted();
                log.error("Error while temp file handling of binary {} for path: {}. Exception: {}", binaryName, getTempFile(), e.getMessage(), e);
            }

            try {
                // Runs whatever happened to the temp file, and its failures are only logged.
                closedAction.closed();
            } catch (Exception e) {
                log.error("Error while calling closed action of binary {} for path: {}. Exception: {}", binaryName, getTempFile(), e.getMessage(), e);
            }
        }
    }
}
