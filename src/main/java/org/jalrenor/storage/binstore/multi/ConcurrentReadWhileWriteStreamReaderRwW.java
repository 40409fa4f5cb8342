package org.jalrenor.storage.binstore.multi;

import jakarta.annotation.Nonnull;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.Objects;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.security.util.ULID;
import org.jalrenor.storage.binstore.ifc.SkippableInputStream;

/**
 * Can be read from concurrently.
 * A reader can be in three different states during the read:
 * 1. Reading from I/O, either the original source stream or some other storage. {@link #advanceWriterIfNeeded()}
 *    lets the writer read from its I/O (into the temp file).
 * 2. Reading from the temp file, when the writer is already ahead of this reader.
 * 3. EOF, either written byte[] or File was EOF.
 * When closed, the reader calls {@link CommonReadWhileWriteStreamWriterRwW#closeReader(String)} on the writer
 */
@Slf4j
public class ConcurrentReadWhileWriteStreamReaderRwW extends FilterInputStream implements SkippableInputStream {

    private final CommonReadWhileWriteStreamWriterRwW writer;
    /**
     * count plus skipped is this reader's position, which the writer must be strictly ahead of.
     */
    private long count;
    @Getter
    private long skipped;
    @Getter
    String id = ULID.random();
    private final byte[] buff = new byte[8192];
    private final byte[] singleReadBuffer = new byte[1];

    public ConcurrentReadWhileWriteStreamReaderRwW(@Nonnull FileInputStream fileInputStream, @Nonnull CommonReadWhileWriteStreamWriterRwW writer) {
        super(fileInputStream);
        this.writer = writer;
        this.skipped = 0;
    }

    @Override
    public int read() throws IOException {
        int read = this.read(singleReadBuffer);
        if (read < 0) {
            return -1;
        }
        // The mask maps the signed byte to 0..255, so a 0xFF byte returns 255 and not -1.
        return singleReadBuffer[0] & 0xff;
    }

    @Override
    public int read(@Nonnull byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(@Nonnull byte[] b, int off, int len) throws IOException {
        advanceWriterIfNeeded();
        // Bytes the writer already saved beyond this reader's position
        long bytesToRead = writer.getBytesRead() - count - skipped;
        // After advancing, the writer is either ahead or fully read, so zero or less means end of
        // stream.
        if (bytesToRead <= 0) {
            return -1;
        }
        // Read the buffered data from the temp file, at most Integer.MAX_VALUE bytes at a time
        int result = super.read(b, off, Math.min(len, (int) Math.min(bytesToRead, Integer.MAX_VALUE)));
        if (result != -1) {
            count += result;
        }
        return result;
    }

    /**
     * Recursive call? At the moment no, assume this is not recursive and will finalize the method
     */
    private void advanceWriterIfNeeded() throws IOException {
        // The writer reads the source under its own lock. buff is only scratch space.
        writer.advanceIfNeeded(count, skipped, buff);
    }

    @Override
    public void close() throws IOException {
        log.debug("Closing Stream");
        try {
            super.close();
        } finally {
            // Deregistration runs in finally, even when closing the file fails. Otherwise the
            // writer would never complete its close.
            writer.closeReader(id);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ConcurrentReadWhileWriteStreamReaderRwW that = (ConcurrentReadWhileWriteStreamReaderRwW) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public boolean isSkippable() {
        // Never skippable, because reads depend on the writer staying ahead of this reader's
        // position.
        return false;
    }

    /**
     * Advances the writer if needed and returns the number of bytes it has saved beyond this reader's position,
     * capped at Integer.MAX_VALUE.
     */
    @Override
    public int available() throws IOException {
        advanceWriterIfNeeded();
        long available = writer.getBytesRead() - count - skipped;
        return (int) Math.min(available, Integer.MAX_VALUE);
    }

    /**
     * Skips in the underlying temp file stream and tracks the skipped bytes so the position
     * compared with the writer stays correct.
     */
    @Override
    public long skip(long n) throws IOException {
        long currSkip = super.skip(n);
        skipped += currSkip;
        return currSkip;
    }
}
