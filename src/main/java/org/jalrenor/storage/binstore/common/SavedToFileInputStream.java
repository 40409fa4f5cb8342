package org.jalrenor.storage.binstore.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.binstore.utils.TmpFileHelper;

/**
 * An input stream that writes every byte read (or skipped) from the wrapped stream to a temp file, so that other
 * readers can follow in the file and the complete copy can be kept once the wrapped stream is read to its end.
 * <p>
 * Each chunk is in the temp file before {@link #getBytesRead()} counts it. A failure to read the wrapped stream or
 * to write the temp file is kept in {@link #somethingWrong} and ends the copy. On {@link #close()} the temp file is
 * deleted when {@link #afterClose()} says so; by default a partial copy is deleted and a full one is kept for
 * {@link #moveTempFileTo(File)}. Deleting or moving the temp file releases its temp-folder quota allocation.
 */
@Slf4j
public class SavedToFileInputStream extends FilterInputStream {

    @Getter
    protected final File tempFile;
    private final OutputStream out;
    protected volatile boolean fullyRead;
    @Getter
    protected volatile IOException somethingWrong;
    @Getter
    private volatile long bytesRead;
    private final AtomicBoolean closed = new AtomicBoolean();

    public SavedToFileInputStream(InputStream in, File tempFile) throws IOException {
        super(in);
        this.tempFile = tempFile;
        this.out = new FileOutputStream(tempFile);
    }

    @Override
    public int read() throws IOException {
        byte[] single = new byte[1];
        return readAndSave(single, 0, 1) == -1 ? -1 : single[0] & 0xff;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return readAndSave(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return readAndSave(b, off, len);
    }

    /**
     * Reads the skipped bytes, so that they are saved too.
     */
    @Override
    public long skip(long n) throws IOException {
        byte[] buffer = new byte[(int) Math.clamp(n, 0, 8192)];
        long skipped = 0;
        while (skipped < n) {
            int read = readAndSave(buffer, 0, (int) Math.min(buffer.length, n - skipped));
            if (read == -1) {
                break;
            }
            skipped += read;
        }
        return skipped;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public void reset() throws IOException {
        throw new IOException("mark/reset not supported");
    }

    // Not overridable, so that subclasses that override the read methods see each chunk once
    private int readAndSave(byte[] b, int off, int len) throws IOException {
        if (somethingWrong != null) {
            throw new IOException("Saving to temp file " + tempFile + " already failed", somethingWrong);
        }
        if (len == 0) {
            return 0;
        }
        try {
            int read = in.read(b, off, len);
            if (read == -1) {
                fullyRead = true;
                return -1;
            }
            out.write(b, off, read);
            bytesRead += read;
            return read;
        } catch (IOException e) {
            somethingWrong = e;
            throw e;
        }
    }

    /**
     * @return whether the wrapped stream was read to its end
     */
    public boolean getFullyRead() {
        return fullyRead;
    }

    public boolean isClosed() {
        return closed.get();
    }

    /**
     * Closes the wrapped stream and the temp file (once), then deletes the temp file if {@link #afterClose()} says so.
     */
    @Override
    public void close() throws IOException {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        try (OutputStream toClose = out) {
            super.close();
        } finally {
            if (afterClose()) {
                verifyTempDeleted();
            }
        }
    }

    /**
     * Called on close, after the streams are closed.
     *
     * @return whether to delete the temp file: by default when the copy is partial or failed
     */
    protected boolean afterClose() {
        return !fullyRead || somethingWrong != null;
    }

    /**
     * Deletes the temp file if it still exists and releases its quota allocation.
     */
    public void verifyTempDeleted() {
        try {
            Files.deleteIfExists(tempFile.toPath());
            TmpFileHelper.getQuotaTracker().release(tempFile);
        } catch (IOException e) {
            log.warn("Failed to delete temp file {} due to {}. Will not release quota.", tempFile, e.getMessage());
            log.debug("Failed to delete temp file {}", tempFile, e);
        }
    }

    /**
     * Moves the complete temp file to the destination (atomically where the file system can), creating its folder,
     * and releases the temp file's quota allocation.
     *
     * @throws IOException if the wrapped stream was not read to its end without error, or the move failed
     */
    public void moveTempFileTo(File destination) throws IOException {
        if (!fullyRead || somethingWrong != null) {
            throw new IOException("Temp file " + tempFile + " does not hold the complete stream, not moving it to " + destination);
        }
        Path target = destination.toPath().toAbsolutePath();
        Files.createDirectories(target.getParent());
        try {
            Files.move(tempFile.toPath(), target, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            log.debug("Atomic move of {} to {} not supported, moving plainly", tempFile, target);
            Files.move(tempFile.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
        }
        TmpFileHelper.getQuotaTracker().release(tempFile);
    }
}
