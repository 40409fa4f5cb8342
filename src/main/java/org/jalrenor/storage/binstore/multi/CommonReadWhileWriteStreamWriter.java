/*
 * Wraps a source stream so that every read, single-byte or bulk, adds the returned bytes to a
 * SHA-1 sum when validation is enabled, and closes the underlying stream once the source reports
 * it is fully read. Shutdown has two steps: closeInProgress() runs the closed action and sets the
 * flag, and only then may close() run. close() drains what the source still holds through these
 * same read overrides, closes the stream and lets the subclass decide through myAfterClose whether
 * the temp file is deleted.
 */
package org.jalrenor.storage.binstore.multi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.jalrenor.storage.util.StorageExceptionUtils;
import org.jalrenor.storage.StorageException;
import org.jalrenor.storage.binstore.common.SavedToFileInputStream;
import org.jalrenor.storage.binstore.utils.Checksum;

/**
 * Common base for writers that save the source stream to a temp file while readers consume it.
 **/
@Slf4j
public abstract class CommonReadWhileWriteStreamWriter extends SavedToFileInputStream {

    private final ClosedAction closedAction;
    /**
     * Covers only bytes returned through the read overrides, including those drained by
     * consumeStreamFully; bytes passed over by skip are not added.
     */
    protected final Checksum sha1Sum = Checksum.sha1();

    protected final String binaryName;
    /**
     * Set by closeInProgress(); close() throws a StorageException while it is still false.
     */
    protected boolean closeInProgress;
    protected final boolean validateChecksum;

    protected CommonReadWhileWriteStreamWriter(InputStream in, File tempFile, ClosedAction closedAction, String binaryName, boolean validateChecksum) throws IOException {
        super(in, tempFile);
        this.binaryName = binaryName;
        this.closedAction = closedAction;
        this.validateChecksum = validateChecksum;
    }

    @Override
    public int read() throws IOException {
        int read = super.read();
        // The -1 check keeps end of stream out of the sum; otherwise it would be hashed as the
        // byte 0xFF.
        if (validateChecksum && read != -1) {
            sha1Sum.update(new byte[]{(byte) read}, 0, 1);
        }
        closeWriterIfNeeded();
        return read;
    }

    @Override
    public int read(byte[] b) throws IOException {
        int read = super.read(b);
        if (validateChecksum && read != -1) {
            sha1Sum.update(b, 0, read);
        }
        closeWriterIfNeeded();
        return read;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int read = super.read(b, off, len);
        if (validateChecksum && read != -1) {
            sha1Sum.update(b, off, read);
        }
        closeWriterIfNeeded();
        return read;
    }

    @Override
    public long skip(long n) throws IOException {
        long skip = super.skip(n);
        closeWriterIfNeeded();
        return skip;
    }

    private void closeWriterIfNeeded() {
        // Runs after every read and skip, so the stream is closed by the first call that finds the
        // source fully read; a failure here is only logged.
        if (super.getFullyRead()) {
            try {
                super.close();
            } catch (Exception e) {
                log.debug("Failed to close stream for path: {}", binaryName, e);
            }
        }
    }

    /**
     * Fixed to false; the subclass decides instead through myAfterClose, which close() calls after
     * closing the stream.
     */
    @Override
    protected boolean afterClose() {
        return false;
    }

    protected abstract boolean myAfterClose() throws IOException;

    private void consumeStreamFully() {
        if (isClosed()) {
            return;
        }
        try {
            // Copies through this object rather than the wrapped stream, so the remaining bytes
            // still pass the read overrides: the checksum covers them, and the stream closes once
            // the source is fully read.
            IOUtils.copyLarge(this, NullOutputStream.NULL_OUTPUT_STREAM);
        } catch (IOException e) {
            log.info("Could not consume stream fully for destination: {}", binaryName);
            log.debug("Could not consume stream fully for destination: {}", binaryName, e);
        } catch (Exception e) {
            StorageExceptionUtils.debugOrWarn(log, "Failed to consume stream fully for destination: " + binaryName + ". InputStream: " + in.getClass().getSimpleName() + ". Cause: " + e.getMessage(), e);
        }
    }

    @Override
    public void close() {
        log.trace("Closing writer for path: {}", binaryName);
        if (!closeInProgress) {
            throw new StorageException("Invalid state expected closeInProgress = true for path: " + binaryName);
        }
        // Draining runs only when the parent has recorded no IOException in somethingWrong.
        if (somethingWrong == null) {
            log.debug("Consuming stream fully before closing for path: {}", binaryName);
            consumeStreamFully();
        }
        try {
            super.close();
        } catch (Exception e) {
            log.debug("Failed to close stream, might be closed earlier by the readers. For path: {}", binaryName);
        }
        try {
            // A false result leaves the temp file in place.
            boolean deleteFile = myAfterClose();
            if (deleteFile) {
                super.verifyTempDeleted();
            }
        } catch (Exception e) {
            // Do not throw, the temp file is deleted instead
            super.verifyTempDeleted();
            log.error("Error while temp file handling of binary {}. Exception: {}", binaryName, e.getMessage(), e);
        }
    }

    /**
     * Call prior to closing the actual stream.
     */
    public void closeInProgress() {
        log.debug("marking close in progress for path: {}", binaryName);
        try {
            closedAction.closed();
        } catch (RuntimeException e) {
            log.error("Exception while closing {}", binaryName, e);
        } finally {
            // Set in finally, so an exception from the closed action, which is logged here, still
            // lets close() proceed instead of throwing the state error.
            closeInProgress = true;
        }
    }

    public boolean isCloseInProgress() {
        return closeInProgress;
    }
}
