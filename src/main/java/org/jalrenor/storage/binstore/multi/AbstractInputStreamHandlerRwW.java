package org.jalrenor.storage.binstore.multi;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.jalrenor.storage.StorageException;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.exceptions.ResponseReadyException;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.utils.TmpFileHelper;

/**
 * Base {@link InputStreamHandler} that orchestrates read-while-write using per-request
 * {@link CommonReadWhileWriteStreamWriterRwW} instances in a Caffeine cache. The cache
 * normalizes {@link BinaryElementRequest} to an {@link InputStreamHandlerKey} so equal keys
 * share one writer and temp file. Entries expire after the parallel download window.
 * <p>
 * {@link #getStream} bounds its retries with {@link #maxGetStreamAttempts}, sleeping between
 * attempts so a transient {@code null} stream does not spin indefinitely. Exceeding that budget
 * surfaces as {@link IOException}.
 */
@Slf4j
public abstract class AbstractInputStreamHandlerRwW implements InputStreamHandler {

    /** Delay between retries when a concurrent reader receives a transient {@code null} stream. */
    private static final long GET_STREAM_RETRY_SLEEP_MILLIS = 50L;

    /**
     * Maximum {@link #getStream(BinaryElementRequest)} loop iterations before giving up with an {@link IOException}.
     * Derived from a tenth of {@code parallelDownloadWindowInMillis} divided by {@link #GET_STREAM_RETRY_SLEEP_MILLIS}
     * (with a floor of 1).
     */
    private final int maxGetStreamAttempts;

    private final LoadingCache<InputStreamHandlerKey, ? extends CommonReadWhileWriteStreamWriterRwW> concurrentReaderWriteHolder;

    /**
     * @param parallelDownloadWindowInMillis how long a cache entry for this handler may live
     */
    protected AbstractInputStreamHandlerRwW(long parallelDownloadWindowInMillis) {
        // Example: a 60000 ms window gives 6000 ms of retries, so 120 attempts. A window under 500
        // ms gives the floor of 1, and very large windows are clamped to Integer.MAX_VALUE.
        // Caffeine rejects a negative window in expireAfterWrite.
        long retryWindowMillis = parallelDownloadWindowInMillis / 10; // retry for a tenth of the cache window
        long attemptsLong = Math.max(1L, retryWindowMillis / GET_STREAM_RETRY_SLEEP_MILLIS);
        maxGetStreamAttempts = (int) Math.min(Integer.MAX_VALUE, attemptsLong);
        // Weak values let an entry disappear once nothing holds its writer. The next get then
        // loads a fresh writer with a new temp file and source stream.
        this.concurrentReaderWriteHolder = Caffeine.newBuilder()
                .weakValues()  // do not retain writer instances when they are gc'ed
                .expireAfterWrite(parallelDownloadWindowInMillis, TimeUnit.MILLISECONDS)
                .removalListener((key, writer, cause) ->
                        log.debug("Removing {} from concurrentReaderWriteHolder due to {}", key, cause))
                .build(key -> {
                    try {
                        return loadWriter(key);
                    } catch (IOException e) {
                        // The cache loader cannot throw IOException, so it is wrapped here.
                        throw new StorageException("Failed to load concurrent stream for " + key.getSha1(), e);
                    }
                });
    }

    /**
     * Returns a new stream (e.g. a new reader) for the given request, polling the cache for a writer.
     * Retries are bounded by {@link #maxGetStreamAttempts}; a transient null from the writer leads to sleep and retry.
     */
    @Override
    public InputStream getStream(BinaryElementRequest request) throws IOException {
        String sha1 = request.getSha1();
        InputStreamHandlerKey inputStreamHandlerKey = new InputStreamHandlerKey(request);
        InputStream stream = null;
        int counter = 0;
        try {
            while (stream == null) {
                // Logged once, on the fifth attempt only.
                if (++counter == 5) {
                    log.warn("Got into a loop while getting concurrent reader for {}", sha1);
                }
                CommonReadWhileWriteStreamWriterRwW writer = concurrentReaderWriteHolder.get(inputStreamHandlerKey);
                log.debug("Trying to add reader for {}", sha1);
                // The loop sleeps only after a null. With maxGetStreamAttempts of 1, the first
                // null throws without sleeping.
                stream = writer.getStream();
                if (stream == null) {
                    log.debug("Got null stream for {}, trying again", sha1);
                    if (counter >= maxGetStreamAttempts) {
                        log.error("Gave up after {} attempts waiting for concurrent stream for sha1 {}",
                                counter, sha1);
                        // This IOException is caught below, logged again by
                        // handleExecutionException and rethrown unchanged.
                        throw new IOException(
                                "Failed to obtain stream for " + sha1 + " after " + counter + " attempts");
                    }
                    Thread.sleep(GET_STREAM_RETRY_SLEEP_MILLIS);
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag cleared by the catch, so callers still see it.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while getting stream for " + sha1, e);
        } catch (Exception e) {
            // handleExecutionException always throws, so the return below is reached only with a
            // non-null stream.
            handleExecutionException(e, sha1);
        }
        return stream;
    }

    /**
     * Returns whether a concurrent download writer is present for this request.
     */
    @Override
    public boolean isConcurrentDownloadInProgress(BinaryElementRequest request) {
        return concurrentReaderWriteHolder.getIfPresent(new InputStreamHandlerKey(request)) != null;
    }

    private void handleExecutionException(Exception cause, String sha1) throws IOException {
        // Caffeine wraps checked loader failures in CompletionException; only one level is
        // unwrapped.
        Throwable unwrappedException = (cause instanceof CompletionException && cause.getCause() != null)
                ? cause.getCause() : cause;
        String errorMessage = "Exception was thrown while getting Concurrent stream from cache for checksum {}";
        // BinaryNotFoundException, ResponseReadyException and IOException propagate unchanged.
        // Everything else is wrapped in StorageException with the unwrapped cause.
        switch (unwrappedException) {
            case BinaryNotFoundException ex -> {
                log.debug(errorMessage, sha1, ex);
                throw ex;
            }
            case RuntimeException re when re instanceof ResponseReadyException -> {
                log.error(errorMessage, sha1, unwrappedException);
                throw re;
            }
            case IOException ioe -> {
                log.error(errorMessage, sha1, ioe);
                throw ioe;
            }
            default -> {
                log.error(errorMessage, sha1, unwrappedException);
                throw new StorageException(
                        "Failed to load concurrent stream for checksum " + sha1,
                        unwrappedException);
            }
        }
    }

    /**
     * Creates a new writer instance for the given key. Implementations instantiate
     * a type that extends {@link CommonReadWhileWriteStreamWriterRwW}.
     *
     * @param key          cache key
     * @param remoteStream source stream from the provider (caller opened it)
     * @param tempFile     temp file (caller created it)
     * @param onClosed     action that removes the writer from the holder
     */
    protected abstract CommonReadWhileWriteStreamWriterRwW createWriter(
            @Nonnull InputStreamHandlerKey key,
            @Nonnull InputStream remoteStream,
            @Nonnull File tempFile, @Nonnull ClosedAction onClosed) throws IOException;

    /**
     * Loads or creates a writer for the given key (cache loader). Creates temp file and
     * remote stream, then instantiates the concrete writer; on failure after resources
     * are acquired, cleans up so no temp file or stream is leaked.
     */
    private CommonReadWhileWriteStreamWriterRwW loadWriter(InputStreamHandlerKey key) throws IOException {
        // Until createWriter returns, this method owns the temp file and the stream and releases
        // both on any failure. Afterwards the writer owns them.
        File tempFile = null;
        InputStream remoteStream = null;
        try {
            tempFile = createTempFileForKey(key);
            remoteStream = getFromDownstream(key);
            ClosedAction onClosed = () -> {
                log.debug("removing from holder: {}", key.getSha1());
                // Removes the key so the next getStream loads a new writer instead of reusing the
                // closed one.
                concurrentReaderWriteHolder.invalidate(key);
            };
            return createWriter(key, remoteStream, tempFile, onClosed);
        } catch (Exception e) {
           cleanupOnLoaderFailure(remoteStream, tempFile);
           throw e;
        }
    }

    /**
     * Creates the temp file for the writer.
     */
    @Nonnull
    protected abstract File createTempFileForKey(@Nonnull InputStreamHandlerKey key);

    /**
     * Opens the source stream from the provider, wrapping unexpected failures in a {@link BinaryStorageException}.
     */
    private InputStream getFromDownstream(@Nonnull InputStreamHandlerKey key) {
        try {
            return getSourceStream(key);
        } catch (Exception e) {
            // BinaryNotFoundException and ResponseReadyException pass through unwrapped, so
            // getStream can rethrow them as they are.
            switch (e) {
                case BinaryNotFoundException ex -> throw ex;
                case RuntimeException re when re instanceof ResponseReadyException -> throw re;
                default -> throw new BinaryStorageException("Failed to open source stream", e);
            }
        }
    }

    @Nonnull
    protected abstract InputStream getSourceStream(@Nonnull InputStreamHandlerKey key);

    /**
     * Either argument may be null, depending on which step of loadWriter failed.
     */
    private static void cleanupOnLoaderFailure(@Nullable InputStream remoteStream, @Nullable File tempFile) {
        IOUtils.closeQuietly(remoteStream, e -> log.debug("Failed to close remote stream during cleanup", e));
        if (tempFile != null && tempFile.exists()) {
            try {
                // Quota is released only after the file is actually deleted; a failed delete keeps
                // it reserved.
                Files.delete(tempFile.toPath());
                TmpFileHelper.getQuotaTracker().release(tempFile);
            } catch (IOException ex) {
                log.warn("Failed to delete temp file during cleanup: {} due to {}. Will not release quota.",
                        tempFile, ex.getMessage(), ex);
            }
        }
    }
}
