package org.jalrenor.storage.binstore.quota;

import org.jalrenor.metrics.model.Metric;

import java.io.File;
import java.util.List;

/**
 * Tracks the space that temp files take, against a quota.
 */
public interface TempFolderQuotaService {

    /**
     * Records the bytes a temp file will take; a non-positive size is tracked as an unknown-size reservation.
     */
    boolean allocate(BinaryStoreTempFolderType temp, File file, long bytes);

    /**
     * Forgets the allocation of a temp file, once it is deleted or moved out of the temp folder.
     */
    void release(File file);

    boolean isSpaceAvailable(long bytes);

    List<Metric> collectMetrics();
}
