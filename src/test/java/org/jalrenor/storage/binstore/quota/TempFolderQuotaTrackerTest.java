package org.jalrenor.storage.binstore.quota;

import static org.jalrenor.storage.binstore.quota.BinaryStoreTempFolderType.CACHE_FS;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.storage.binstore.metrics.BinaryStoreMetric;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistryImpl;
import org.junit.jupiter.api.Test;

class TempFolderQuotaTrackerTest {

    private final StorageMetricRegistryImpl registry = new StorageMetricRegistryImpl();
    private final File first = new File("tmp/first");
    private final File second = new File("tmp/second");

    @Test
    void allocationsCountAgainstTheQuotaUntilReleased() {
        TempFolderQuotaTracker tracker = new TempFolderQuotaTracker(100, 10, registry);

        assertTrue(tracker.allocate(CACHE_FS, first, 60));
        assertTrue(tracker.isSpaceAvailable(40));
        assertFalse(tracker.isSpaceAvailable(41));
        tracker.allocate(CACHE_FS, first, 30);
        assertTrue(tracker.isSpaceAvailable(40), "a second allocation of one file is ignored");

        tracker.allocate(CACHE_FS, second, -1);
        assertFalse(tracker.isSpaceAvailable(31), "an unknown size takes the reservation");
        assertTrue(tracker.isSpaceAvailable(30));
        assertEquals(0, quotaExceeded());

        assertTrue(tracker.updateAllocation(second, 50));
        assertFalse(tracker.isSpaceAvailable(0));
        assertEquals(1, quotaExceeded(), "going past the quota is counted");
        assertFalse(tracker.updateAllocation(new File("tmp/unknown"), 5));
        assertEquals(Map.of("temp_folder_allocated_bytes", 110.0, "temp_folder_quota_bytes", 100.0), metrics(tracker));
        assertEquals(Map.of("id", "cache-fs"), tracker.collectMetrics().get(0).getLabels());

        tracker.release(first);
        tracker.release(first);
        assertTrue(tracker.isSpaceAvailable(50));
        assertFalse(tracker.isSpaceAvailable(51));
        tracker.release(second);
        assertEquals(Map.of("temp_folder_allocated_bytes", 0.0, "temp_folder_quota_bytes", 100.0), metrics(tracker));
    }

    @Test
    void noQuotaMeansAlwaysSpace() {
        TempFolderQuotaTracker tracker = new TempFolderQuotaTracker(0, 10, registry);
        tracker.allocate(CACHE_FS, first, Long.MAX_VALUE / 2);
        assertTrue(tracker.isSpaceAvailable(Long.MAX_VALUE / 4));
        assertEquals(0, quotaExceeded());
    }

    private double quotaExceeded() {
        return registry.collectAndMap(List.of(BinaryStoreMetric.tempFolderQuotaExceeded)).get(0).getValue();
    }

    private static Map<String, Double> metrics(TempFolderQuotaTracker tracker) {
        return tracker.collectMetrics().stream().collect(Collectors.toMap(Metric::getName, Metric::getValue));
    }
}
