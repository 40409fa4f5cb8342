package org.jalrenor.storage.binstore.quota;

import static org.jalrenor.storage.binstore.quota.BinaryStoreTempFolderType.CACHE_FS;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.*;
import java.util.stream.Collectors;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.storage.binstore.metrics.*;
import org.junit.jupiter.api.Test;

class TempFolderQuotaTrackerTest {

    private final StorageMetricRegistryImpl registry = new StorageMetricRegistryImpl();
    private final File first = new File("tmp/first");
    private final File second = new File("tmp/second");

    @Test
    void allocationsCountAgainstTheQuotaUntilReleased() {
        // Quota 100. The test below shows a file of unknown size counts as 10.
        TempFolderQuotaTracker tracker = new TempFolderQuotaTracker(100, 10, registry);
        assertTrue(tracker.allocate(CACHE_FS, first, 60));
        tracker.allocate(CACHE_FS, first, 30);
        // A second allocation of the same file keeps the first 60: 60 + 40 = 100 still fits, 41
        // does not.
        assertTrue(tracker.isSpaceAvailable(40), "a second allocation of one file is ignored");
        assertFalse(tracker.isSpaceAvailable(41));

        // Size -1 is unknown and takes the reservation: 60 + 10 = 70, so 31 no longer fits.
        tracker.allocate(CACHE_FS, second, -1);
        assertFalse(tracker.isSpaceAvailable(31), "an unknown size takes the reservation");
        assertEquals(0, quotaExceeded());
        // Replaces the 10 with 50, giving 110. That passes the quota and is counted once. Updating
        // a file that was never allocated returns false.
        assertTrue(tracker.updateAllocation(second, 50));
        assertFalse(tracker.updateAllocation(new File("tmp/unknown"), 5));
        assertEquals(1, quotaExceeded(), "going past the quota is counted");
        assertEquals(Map.of("temp_folder_allocated_bytes", 110.0, "temp_folder_quota_bytes", 100.0), tracker.collectMetrics()
                .stream().collect(Collectors.toMap(Metric::getName, Metric::getValue)));

        // Releasing first leaves 50. The second release changes nothing, so 50 + 50 fits and 51
        // does not.
        tracker.release(first);
        tracker.release(first);
        assertTrue(tracker.isSpaceAvailable(50));
        assertFalse(tracker.isSpaceAvailable(51));

        // Quota 0 means no limit. The registry is shared, so the exceeded count stays at the 1
        // from above.
        TempFolderQuotaTracker unlimited = new TempFolderQuotaTracker(0, 10, registry);
        unlimited.allocate(CACHE_FS, first, 1L << 60);
        assertTrue(unlimited.isSpaceAvailable(1L << 60));
        assertEquals(1, quotaExceeded(), "no quota, nothing exceeded");
    }

    @Test
    void anAllocationEvictedBeforeItsReleaseNoLongerCounts() throws InterruptedException {
        // Allocates 1,000,001 one-byte files. One allocation is dropped asynchronously, so the
        // size is polled until it reaches 1,000,000.
        TempFolderQuotaTracker tracker = new TempFolderQuotaTracker(0, 10, registry);
        // One file more than the tracker keeps; 7-digit names led by 0 or 1 have distinct hash codes
        for (int i = 0; i <= 1_000_000; i++) {
            tracker.allocate(CACHE_FS, new File("%07d".formatted(i)), 1);
        }
        long deadline = System.currentTimeMillis() + 10_000;
        while (tracker.getOverallTempSize() > 1_000_000 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(1_000_000, tracker.getOverallTempSize());
    }

    @Test
    void summaryGivesFileCountAndSizePerTempFolder() {
        // Two files of 1024 and 512 bytes: a count of 2 and 1536 bytes, printed as 1.5 KB in both
        // the CACHE_FS row and the TOTAL row.
        String summary = TempFolderSpaceMonitorSummaryPrinter.printFolderSpaceMonitorSummary(Map.of(
                1, new TempFolderQuotaTracker.FileAllocation(CACHE_FS, 1024),
                2, new TempFolderQuotaTracker.FileAllocation(CACHE_FS, 512)));
        assertTrue(summary.matches("(?s).*\\nCACHE_FS +\\| 2 +\\| 1\\.5 KB +\\n.*\\nTOTAL +\\| +\\| 1\\.5 KB +\\n.*"), summary);
    }

    /**
     * The counter lives in the shared registry, so it accumulates across every tracker built on
     * it.
     */
    private double quotaExceeded() {
        return registry.collectAndMap(List.of(BinaryStoreMetric.tempFolderQuotaExceeded)).get(0).getValue();
    }
}
