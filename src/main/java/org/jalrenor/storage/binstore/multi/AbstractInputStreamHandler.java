/*
 * Hands out concurrent reader streams for a binary from a cache of ConcurrentReadWhileWriteStream
 * entries, which a subclass must assign to the protected field before use. getStream asks the
 * cache for the entry of the request's key, loading it if absent, and repeats until the entry
 * returns a non-null stream. RuntimeExceptions are logged and rethrown unchanged.
 */
package org.jalrenor.storage.binstore.multi;

import com.github.benmanes.caffeine.cache.LoadingCache;

import java.io.IOException;
import java.io.InputStream;

import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractInputStreamHandler implements InputStreamHandler {

    private final static Logger log = LoggerFactory.getLogger(AbstractInputStreamHandler.class);

    protected LoadingCache<InputStreamHandlerKey, ConcurrentReadWhileWriteStream> concurrentReaderWriteHolder;

    @Override
    public InputStream getStream(BinaryElementRequest request) throws IOException {
        String sha1 = request.getSha1();
        InputStream stream = null;
        int counter = 0;
        try {
            while (stream == null) {
                // The pre-increment makes this warn exactly once, on the fifth attempt, while the
                // loop keeps going.
                if (++counter == 5) {
                    log.warn("Got into a loop while getting concurrent reader for {}", sha1);
                }
                ConcurrentReadWhileWriteStream concurrentReadWhileWriteStream = concurrentReaderWriteHolder.get(new InputStreamHandlerKey(request));
                log.debug("Trying to add reader for {}", sha1);
                stream = concurrentReadWhileWriteStream.getStream();
            }
        } catch (RuntimeException e) {
            return handleExecutionException(e, sha1);
        }
        return stream;
    }

    @Override
    public boolean isConcurrentDownloadInProgress(BinaryElementRequest request) {
        // getIfPresent does not trigger loading, so this check never creates an entry.
        return concurrentReaderWriteHolder.getIfPresent(new InputStreamHandlerKey(request)) != null;
    }

    private InputStream handleExecutionException(RuntimeException e, String sha1) {
        String errorMessage = "Exception was thrown while getting Concurrent stream from cache for checksum {}";
        if (e instanceof BinaryNotFoundException) {
            log.debug(errorMessage, sha1, e);
        } else {
            log.error(errorMessage, sha1, e);
        }
        // The same exception is always rethrown, so getStream's return of this call is never
        // reached; only BinaryNotFoundException is logged at debug, everything else at error.
        throw e;
    }
}
