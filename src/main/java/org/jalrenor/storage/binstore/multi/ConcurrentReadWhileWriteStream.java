/*
 * Keeps the set of readers that share one CommonReadWhileWriteStreamWriter, handing each caller of
 * getStream a new reader over the writer's temp file until the writer marks close in progress.
 */
package org.jalrenor.storage.binstore.multi;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.binstore.metrics.BinaryStoreMetric;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;

@Slf4j
public class ConcurrentReadWhileWriteStream {

    private final Map<String, ConcurrentReadWhileWriteStreamReader> readers;
    @Getter(AccessLevel.PACKAGE)
    private final CommonReadWhileWriteStreamWriter writer;
    /**
     * Exposed in the package so the last closing reader can hold this lock while deciding to close
     * the writer, which stops getStream from adding a reader in between.
     */
    @Getter(AccessLevel.PACKAGE)
    private final Object readersMonitor = new Object();
    private final StorageMetricRegistry storageMetricRegistry;

    public ConcurrentReadWhileWriteStream(CommonReadWhileWriteStreamWriter writer, StorageMetricRegistry storageMetricRegistry) {
        readers = new ConcurrentHashMap<>();
        this.writer = writer;
        this.storageMetricRegistry = storageMetricRegistry;
    }

    public InputStream getStream() throws FileNotFoundException {
        // Checked without the lock as a fast path, then again under readersMonitor, where the
        // decision is final.
        if (writer.isCloseInProgress()) {
            log.debug("Writer is closed, reader not added");
            return null;
        }
        synchronized (readersMonitor) {
            if (writer.isCloseInProgress()) {
                log.debug("Writer is closed, reader not added");
                return null;
            }
            // Each reader opens its own FileInputStream on the temp file, so readers keep
            // independent positions.
            FileInputStream fileInputStream = new FileInputStream(writer.getTempFile());
            ConcurrentReadWhileWriteStreamReader concurrentReadWhileWriteStreamReader = new ConcurrentReadWhileWriteStreamReader(fileInputStream, this);
            readers.put(concurrentReadWhileWriteStreamReader.getId(), concurrentReadWhileWriteStreamReader);
            // Counts a multi-read each time a new registration leaves more than one reader active.
            if (readers.size() > 1) {
                storageMetricRegistry.inc(BinaryStoreMetric.internalMultiRead);
            }
            log.trace("added reader to ConcurrentReadWhileWriteStream {}", writer.getTempFile());
            return concurrentReadWhileWriteStreamReader;
        }
    }

    public void removeReader(String id) {
        readers.remove(id);
    }

    public boolean readersExists() {
        return !readers.isEmpty();
    }
}
