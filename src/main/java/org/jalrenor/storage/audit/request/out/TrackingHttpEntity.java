/*
 * Wraps a response entity so that a callback runs when its content stream is closed. The entity
 * metadata and write calls pass straight to the wrapped entity. Only getContent is changed: it
 * wraps the original stream in a CloseObserverInputStream. That stream forwards every read, skip
 * and mark call to the original stream, and on its first close it runs the callback and then
 * closes the original.
 */
package org.jalrenor.storage.audit.request.out;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * Wraps an entity and runs a callback once the entity's content stream is closed.
 */
@AllArgsConstructor
@Slf4j
class TrackingHttpEntity implements HttpEntity {

    /**
     * Every method except getContent hands its work to this entity unchanged.
     */
    @NonNull
    private final HttpEntity originalEntity;

    @NonNull
    private final Runnable onCloseCallback;

    @Override
    public InputStream getContent() throws IOException, UnsupportedOperationException {
        // Each call builds a new observer with its own flag, so every stream returned here can
        // fire the callback once, on its own close.
        return new CloseObserverInputStream(originalEntity.getContent(), onCloseCallback);
    }

    @Override
    public boolean isRepeatable() {
        return originalEntity.isRepeatable();
    }

    @Override
    public boolean isChunked() {
        return originalEntity.isChunked();
    }

    @Override
    public long getContentLength() {
        return originalEntity.getContentLength();
    }

    @Override
    public Header getContentType() {
        return originalEntity.getContentType();
    }

    @Override
    public Header getContentEncoding() {
        return originalEntity.getContentEncoding();
    }

    @Override
    public void writeTo(final OutputStream outputStream) throws IOException {
        // This writes from the wrapped entity directly, so content consumed this way does not pass
        // through an observer and does not run the callback.
        originalEntity.writeTo(outputStream);
    }

    @Override
    public boolean isStreaming() {
        return originalEntity.isStreaming();
    }

    @Override
    @Deprecated
    public void consumeContent() throws IOException {
        originalEntity.consumeContent();
    }

    /**
     * Forwards all reads to the delegate, and on close runs the callback before closing the
     * delegate.
     */
    @AllArgsConstructor
    @VisibleForTesting
    @Slf4j
    static class CloseObserverInputStream extends InputStream {

        @Getter
        @NonNull
        private final InputStream delegate;

        @NonNull
        private final Runnable onCloseCallback;
        /**
         * Starts false and is switched once by close, which keeps repeated or concurrent closes
         * from running the callback or closing the delegate twice.
         */
        private final AtomicBoolean executed = new AtomicBoolean(false);

        @Override
        @SuppressWarnings("squid:S2674")
        public int read() throws IOException {
            return delegate.read();
        }

        @Override
        public void close() throws IOException {
            if (executed.compareAndSet(false, true)) {
                try {
                    // The callback runs before the delegate is closed, so it still sees the stream
                    // open.
                    onCloseCallback.run();
                } catch (Exception e) {
                    // A failing callback is only logged, so close does not throw because of it.
                    log.warn("Failed to execute 'onClose' callback", e);
                } finally {
                    // Runs even when the callback fails. Any error while closing the delegate is
                    // swallowed, so nothing from that step reaches the caller.
                    IOUtils.closeQuietly(delegate);
                }
            }
        }

        /**
         * The bulk methods go to the delegate's own versions rather than the base class defaults,
         * which would fall back to reading one byte at a time through read().
         */
        @Override
        public int read(final byte[] buffer) throws IOException {
            return getDelegate().read(buffer);
        }

        @Override
        public int read(final byte[] buffer, final int offset, final int length) throws IOException {
            return getDelegate().read(buffer, offset, length);
        }

        @Override
        public long skip(final long count) throws IOException {
            return getDelegate().skip(count);
        }

        @Override
        public int available() throws IOException {
            return getDelegate().available();
        }

        @Override
        public boolean markSupported() {
            return getDelegate().markSupported();
        }

        @Override
        public byte[] readAllBytes() throws IOException {
            return getDelegate().readAllBytes();
        }

        @Override
        public int readNBytes(final byte[] buffer, final int offset, final int length) throws IOException {
            return getDelegate().readNBytes(buffer, offset, length);
        }

        @Override
        public long transferTo(final OutputStream outputStream) throws IOException {
            return getDelegate().transferTo(outputStream);
        }

        @Override
        public byte[] readNBytes(final int length) throws IOException {
            return getDelegate().readNBytes(length);
        }

        @Override
        public void skipNBytes(final long count) throws IOException {
            getDelegate().skipNBytes(count);
        }

        @Override
        public void mark(final int readLimit) {
            getDelegate().mark(readLimit);
        }

        @Override
        public void reset() throws IOException {
            getDelegate().reset();
        }
    }
}
