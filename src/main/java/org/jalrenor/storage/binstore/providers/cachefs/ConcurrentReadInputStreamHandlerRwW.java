/*
 * Supplies the cache-filesystem pieces for the RwW read-while-write handler. The base class is
 * given the parallel-download window and calls back here for a temp file, an upstream stream and a
 * writer for each key. The writer copies upstream data into the temp file and may promote it to
 * the cache file for that key's SHA1.
 */
package org.jalrenor.storage.binstore.providers.cachefs;

import jakarta.annotation.Nonnull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.function.Supplier;

import lombok.NonNull;

import org.jalrenor.storage.binstore.BinaryServiceUtils;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.ifc.provider.BinaryProvider;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;
import org.jalrenor.storage.binstore.multi.AbstractInputStreamHandlerRwW;
import org.jalrenor.storage.binstore.multi.ClosedAction;
import org.jalrenor.storage.binstore.multi.CommonReadWhileWriteStreamWriterRwW;
import org.jalrenor.storage.binstore.multi.InputStreamHandlerKey;
import org.jalrenor.storage.binstore.utils.TmpFileHelper;

public class ConcurrentReadInputStreamHandlerRwW extends AbstractInputStreamHandlerRwW {

    /**
     * Acts as both the cache and the source of temp files, and its next provider is the upstream
     * the data is read from.
     */
    private final FileCacheProvider binaryProvider;
    private final Supplier<String> traceIdSource;
    private final boolean validateChecksum;
    private final StorageMetricRegistry storageMetricRegistry;

    public ConcurrentReadInputStreamHandlerRwW(long parallelDownloadWindowInMillis, @Nonnull final FileCacheProvider binaryProvider,
            @NonNull final Supplier<String> traceIdSource, boolean validateChecksum, @Nonnull final StorageMetricRegistry storageMetricRegistry) {

        // The window goes to the base class, which decides how long concurrent requests can share
        // one download.
        super(parallelDownloadWindowInMillis);
        this.binaryProvider = binaryProvider;
        this.traceIdSource = traceIdSource;
        this.validateChecksum = validateChecksum;
        this.storageMetricRegistry = storageMetricRegistry;
    }

    @Override
    @Nonnull
    protected File createTempFileForKey(@Nonnull InputStreamHandlerKey key) {
        Map<String, String> headers = key.getRequest().getHeaders();
        // A missing header map gives a null repository key, and then the suffix carries only the
        // trace id.
        String repoKey = headers != null ? headers.get(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName()) : null;

        return binaryProvider.createTempFile(TmpFileHelper.buildSuffix(traceIdSource.get(), repoKey));
    }

    @Nonnull
    @Override
    protected InputStream getSourceStream(@Nonnull InputStreamHandlerKey key) {
        BinaryProvider next = binaryProvider.next();
        // Fails with a clear message when there's no next provider, instead of a
        // NullPointerException on the getStream call.
        if (next == null) {
            throw new IllegalStateException("binaryProvider.next() returned null");
        }
        return next.getStream(key.getRequest());
    }

    @Override
    protected CommonReadWhileWriteStreamWriterRwW createWriter(@Nonnull InputStreamHandlerKey key, @Nonnull InputStream sourceStream,
            @Nonnull File tempFile, @Nonnull ClosedAction onClosed) throws IOException {

        // The onClosed action comes from the base class, so closing the writer runs that class's
        // cleanup for this key.
        return new ConcurrentReadWhileWriteStreamWriterRwW(
                sourceStream,
                tempFile,
                binaryProvider.getFile(key.getSha1()),
                binaryProvider::entryAccessed,
                onClosed,
                storageMetricRegistry,
                validateChecksum ? key.getSha1() : null,
                BinaryServiceUtils.resolveContentLength(key.getRequest().getHeaders())
        );
    }
}
