/*
 * Shares one upstream download among concurrent readers of the same binary. A Caffeine loading
 * cache maps each request key to a read-while-write stream. That stream copies the next provider's
 * data into a temp file that becomes the cache file when done. Requests for the same key within
 * the window, while some reader still holds the stream, join it instead of fetching again.
 */
package org.jalrenor.storage.binstore.providers.cachefs;

import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.binstore.BinaryServiceUtils;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;
import org.jalrenor.storage.binstore.multi.AbstractInputStreamHandler;
import org.jalrenor.storage.binstore.multi.ConcurrentReadWhileWriteStream;
import org.jalrenor.storage.binstore.utils.TmpFileHelper;

@Slf4j
public class ConcurrentReadInputStreamHandler extends AbstractInputStreamHandler {
    public ConcurrentReadInputStreamHandler(long parallelDownloadWindowInMillis, final FileCacheProvider binaryProvider,
        @NonNull final Supplier<String> traceIdSource, boolean validateChecksum, final StorageMetricRegistry storageMetricRegistry) {
        // Weak values drop an entry once no reader holds the stream; expire-after-write caps
        // joining, e.g. with a 5000 ms window a request at 6000 ms starts a new download.
        concurrentReaderWriteHolder = Caffeine.newBuilder()
                .weakValues()
                .expireAfterWrite(parallelDownloadWindowInMillis, TimeUnit.MILLISECONDS)
                .build(given -> {
                    Map<String, String> headers = given.getRequest().getHeaders();
                    // Headers may be null, and then the repository key is null and the temp-file
                    // suffix is built from the trace id alone.
                    String repoKey = headers != null ? headers.get(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName()) : null;

                    return new ConcurrentReadWhileWriteStream(
                            new ConcurrentReadWhileWriteStreamWriter(
                                    binaryProvider.next().getStream(given.getRequest()),
                                    binaryProvider.createTempFile(TmpFileHelper.buildSuffix(traceIdSource.get(), repoKey)),
                                    binaryProvider.getFile(given.getSha1()),
                                    binaryProvider::entryAccessed,
                                    () -> {
                                        log.debug("removing from holder: {}", given.getSha1());
                                        concurrentReaderWriteHolder.invalidate(given);
                                    },
                                    validateChecksum ? given.getSha1() : null,
                                    BinaryServiceUtils.resolveContentLength(headers)
                            ),
                            storageMetricRegistry
                    );
                });
    }
}
