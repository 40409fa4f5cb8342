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
 * 1. Reading from I/O, either the original source stream or some other storage. {@link #advanceWriterIfNeeded()} is
 * responsible to hold the monitor of this writer and read from its I/O (from temp file).
 * 2. Reading from byte[] of File. {@link #writerIsBehind()} returned false.
 * 3. EOF, either written byte[] or File was EOF.
 * When the last reader is closed it calls {@link CommonReadWhileWriteStreamWriter#close()} on the writer
 */
@Slf4j
public class ConcurrentReadWhileWriteStreamReader extends FilterInputStream implements SkippableInputStream {

    private final ConcurrentReadWhileWriteStream multi;
    private final CommonReadWhileWriteStreamWriter writer;
    /**
     * count plus skipped is this reader's position in the temp file, and it is compared with the
     * writer's bytes read.
     */
    private long count;
    private long skipped;
    @Getter
    String id = ULID.random();
    private final byte[] buff = new byte[8192];
    private final byte[] singleReadBuffer = new byte[1];

    public ConcurrentReadWhileWriteStreamReader(FileInputStream fileInputStream, ConcurrentReadWhileWriteStream multi) {
        super(fileInputStream);
        this.writer = multi.getWriter();
        this.multi = multi;
        this.skipped = 0;
    }

    @Override
    public int read() throws IOException {
        int read = this.read(singleReadBuffer);
        // The mask maps the signed byte to 0..255, so a 0xFF byte returns 255 and not -1.
        return read >= 0 ? singleReadBuffer[0] & 0xff : -1;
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
        // The check is repeated under the writer's monitor, so only one reader pulls from the
        // source at a time. Each writer read also updates the temp file and checksum.
        while (writerIsBehind()) {
            synchronized (writer) {
                while (writerIsBehind()) {
                    // The contents of buff are discarded. This reader takes the bytes back from
                    // the temp file.
                    writer.read(buff);
                }
            }
        }
    }

    private boolean writerIsBehind() {
        return !writer.getFullyRead() && writer.getBytesRead() <= count + skipped;
    }

    @Override
    public void close() throws IOException {
        log.debug("Closing inputstream");
        // This reader's own temp file handle is closed first.
        super.close();
        log.trace("removing reader input stream from multi object");
        boolean isClosedByMe = false;
        // Make sure no new reader is added when about to close the writer
        synchronized (multi.getReadersMonitor()) {
            multi.removeReader(id);
            // Only the reader that leaves the map empty, while no close is in progress, marks the
            // writer closing. writer.close() runs outside the monitor because draining the source
            // can take long.
            if (!multi.readersExists() && !multi.getWriter().isCloseInProgress()) {
                writer.closeInProgress();
                isClosedByMe = true;
            }
        }
        if (isClosedByMe && writer.isCloseInProgress()) {
            log.debug("Readers map is empty, closing writer");
            writer.close();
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
        ConcurrentReadWhileWriteStreamReader that = (ConcurrentReadWhileWriteStreamReader) o;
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
        return (int) Math.min(writer.getBytesRead() - count - skipped, Integer.MAX_VALUE);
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

    public long getSkipped() {
        return skipped;
    }
}
