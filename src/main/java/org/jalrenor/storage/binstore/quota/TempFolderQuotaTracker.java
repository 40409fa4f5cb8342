package org.jalrenor.storage.binstore.quota;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.RemovalCause;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.storage.binstore.metrics.BinaryStoreMetric;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;

/**
 * Implementation of {@link TempFolderQuotaService} that tracks temp folder usage.
 * <p>
 * Uses Caffeine cache for automatic cleanup of stale allocations.
 */
@Slf4j
public class TempFolderQuotaTracker implements TempFolderQuotaService {

    // bytes allocated for a single file in a specific temp folder
    record FileAllocation(BinaryStoreTempFolderType temp, long bytes) {
        long getBytes() {
            return bytes;
        }
    }

    private final long maxQuotaBytes;
    private final long unknownSizeReservationBytes;
    private final StorageMetricRegistry metricRegistry;

    // Cache of file hash code -> allocation for automatic cleanup
    private final Cache<Integer, FileAllocation> fileAllocations;

    // Allocated bytes per temp folder type
    private final ConcurrentHashMap<BinaryStoreTempFolderType, LongAdder> sizePerTempFolderType;

    // Overall temp folder allocation
    private final LongAdder overallTempSize;

    public TempFolderQuotaTracker(
            long maxQuotaBytes,
            long unknownSizeReservationBytes,
            StorageMetricRegistry metricRegistry
    ) {
        this.maxQuotaBytes = maxQuotaBytes;
        this.unknownSizeReservationBytes = unknownSizeReservationBytes;
        this.metricRegistry = metricRegistry;

        this.sizePerTempFolderType = new ConcurrentHashMap<>();
        this.overallTempSize = new LongAdder();
        // Holds at most 1_000_000 entries, each dropped after one day without access. Eviction for
        // size or expiry undoes that entry's counters through the listener.
        this.fileAllocations = Caffeine.newBuilder()
                .maximumSize(1_000_000)
                .expireAfterAccess(Duration.ofDays(1))
                // an allocation evicted before its release no longer counts
                .evictionListener((Integer fileKey, FileAllocation allocation, RemovalCause cause) -> {
                    adjustSizeForTemp(allocation.temp, -allocation.bytes);
                    overallTempSize.add(-allocation.bytes);
                })
                .build();

        log.info("TempFolderQuotaTracker initialized with maxQuota={} bytes, unknownSizeReservation={} bytes",
                maxQuotaBytes, unknownSizeReservationBytes);
    }

    /**
     * When the file size is unknown (non-positive), the unknown-size reservation is tracked instead,
     * so usage is not undercounted.
     */
    @Override
    public boolean allocate(BinaryStoreTempFolderType temp, File file, long bytes) {
        // A size of 0 or -1 tracks unknownSizeReservationBytes instead; a size of 4096 tracks
        // 4096.
        long bytesToTrack = bytes <= 0 ? unknownSizeReservationBytes : bytes;
        // The key is File.hashCode, which is path based. Files whose hash codes are equal share
        // one entry, and the second allocate counts as a duplicate.
        Integer fileKey = file.hashCode();

        // Check if file already allocated (prevent double-allocation)
        FileAllocation allocation = fileAllocations.getIfPresent(fileKey);
        if (allocation == null) {
            var newAllocation = new FileAllocation(temp, bytesToTrack);
            fileAllocations.put(fileKey, newAllocation);
            adjustSizeForTemp(temp, bytesToTrack);
            incrementOverallSize(bytesToTrack);

            log.trace("Added {} bytes for file {} in tempId {} (original: {})",
                    bytesToTrack, fileKey, temp, bytes);
        } else {
            // File was already tracked
            log.warn("File {} already tracked in temp {} with {} bytes. Ignoring duplicate allocate() call with {} bytes",
                    fileKey, allocation.temp, allocation.bytes, bytesToTrack);
        }

        // Always returns true, because allocation is never refused here. The quota is checked
        // separately through isSpaceAvailable.
        return true;
    }

    /**
     * Does nothing for a file that is not tracked, including one already evicted.
     */
    @Override
    public void release(File file) {
        Integer fileKey = file.hashCode();

        FileAllocation allocation = fileAllocations.getIfPresent(fileKey);
        if (allocation != null) {
            // Caffeine does not call the eviction listener on an explicit invalidate, so the
            // counters are decremented below exactly once.
            fileAllocations.invalidate(fileKey);

            // remove the tracked file size from the specific temp folder tracker and overall which is used for quota checks
            adjustSizeForTemp(allocation.temp, -allocation.bytes);
            overallTempSize.add(-allocation.bytes);
            log.trace("Removed {} bytes allocation for file: {} from tempId: {}",
                    allocation.bytes, fileKey, allocation.temp);
        }
    }

    /**
     * Updates the allocation for a file with the actual byte count.
     * The difference from the previously tracked size is adjusted.
     *
     * @param file The file to update
     * @param actualBytes The actual file size in bytes
     * @return true if the allocation was updated, false if file was not tracked
     */
    public boolean updateAllocation(File file, long actualBytes) {
        Integer fileKey = file.hashCode();

        // Get the current allocation
        FileAllocation allocation = fileAllocations.getIfPresent(fileKey);
        if (allocation == null) {
            log.warn("Cannot update file {}: not found in allocations cache", fileKey);
            return false;
        }

        long previousBytes = allocation.bytes;
        long delta = actualBytes - previousBytes;

        // Create updated allocation
        FileAllocation updatedAllocation = new FileAllocation(allocation.temp, actualBytes);
        // Update the cache entry
        fileAllocations.put(fileKey, updatedAllocation);
        // Update temp folder size tracker
        adjustSizeForTemp(allocation.temp, delta);
        // Update overall size
        incrementOverallSize(delta);

        log.trace("Updated file {} in temp {} from {} bytes to {} bytes (delta: {})",
                fileKey, allocation.temp, previousBytes, actualBytes, delta);

        return true;
    }

    @Override
    public boolean isSpaceAvailable(long bytes) {
        long totalAllocated = overallTempSize.sum();

        // check against quotas if positive quota is defined
        if (maxQuotaBytes > 0) {
            long newTotal = totalAllocated + bytes;
            if (newTotal > maxQuotaBytes) {
                log.debug("Not enough space: requested {} bytes, current {} bytes, max {} bytes",
                        bytes, totalAllocated, maxQuotaBytes);
                return false;
            }
        }

        log.trace("Space available: {} bytes requested, {} bytes allocated", bytes, totalAllocated);

        return true;
    }

    @Override
    public List<Metric> collectMetrics() {
        // One allocated-bytes metric per temp folder type seen so far, plus the configured quota.
        // A quota of zero or less is reported as is.
        ArrayList<Metric> metrics = new ArrayList<>(getAllocationMetrics());
        metrics.add(
                BinaryStoreMetric.tempFolderQuotaBytes.toJfrogMetric()
                        .value(maxQuotaBytes)
                        .build()
        );

        return metrics;
    }

    @VisibleForTesting
    long getOverallTempSize() {
        return overallTempSize.sum();
    }

    private List<Metric> getAllocationMetrics() {
        List<Metric> metrics = new ArrayList<>();
        for (var tempFolderSize : sizePerTempFolderType.entrySet()) {
            LongAdder adder = tempFolderSize.getValue();
            long value = adder.sum();
            metrics.add(
                    BinaryStoreMetric.tempFolderAllocatedBytes.toJfrogMetric()
                            .labels(Map.of("id", tempFolderSize.getKey().getValue()))
                            .value(value)
                            .build()
            );
        }
        return metrics;
    }

    /**
     * Counts quota-exceeded on every increase that leaves the total above the max. It also counts
     * on a negative update delta while the total is still over.
     */
    private void incrementOverallSize(long bytesToTrack) {
        // bump up total size
        overallTempSize.add(bytesToTrack);
        // Check quota and increment quota exceeded metric if needed
        long updatedOverallSize = overallTempSize.sum();
        if (maxQuotaBytes > 0 && updatedOverallSize > maxQuotaBytes) {
            metricRegistry.inc(BinaryStoreMetric.tempFolderQuotaExceeded);
        }
    }

    /**
     * Counters are created lazily, so a type appears in metrics only after its first adjustment.
     * Its entry stays after the counter falls back to zero.
     */
    private void adjustSizeForTemp(BinaryStoreTempFolderType temp, long delta) {
        sizePerTempFolderType
                // get or create a long adder for specific temp folder type
                .computeIfAbsent(temp, k -> new LongAdder())
                //add delta to gather all metrics related to specific temp folder
                .add(delta);
    }

}
