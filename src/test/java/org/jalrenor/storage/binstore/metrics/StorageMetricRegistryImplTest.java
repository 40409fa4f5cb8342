package org.jalrenor.storage.binstore.metrics;

import static org.jalrenor.storage.binstore.metrics.BinaryStoreMetric.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.stream.Collectors;

import org.jalrenor.metrics.model.Metric;
import org.junit.jupiter.api.Test;

class StorageMetricRegistryImplTest {

    private static final Map<String, Object> PROVIDER_LABELS = Map.of("name", "file-system", "id", "p1");
    /**
     * The constructor takes the id, then the name, giving labels id=p1, name=file-system.
     */
    private final StorageMetricRegistryImpl registry = new StorageMetricRegistryImpl("p1", "file-system");

    @Test
    void countersAreCollectedWithTheProviderLabels() {
        registry.inc(binariesNotFound);
        registry.inc(binariesNotFound, 4);

        List<Metric> metrics = registry.collectAndMap(List.of(binariesNotFound, uploadBinary, binariesCount));

        // binariesNotFound is 1 + 4 = 5, and uploadBinary, never incremented, reports 0.
        assertEquals(List.of(5.0, 0.0), metrics.stream().map(Metric::getValue).toList(), "gauges are not collected");
        assertEquals("binaries_not_found", metrics.get(0).getName());
        assertEquals(PROVIDER_LABELS, metrics.get(0).getLabels());
    }

    @Test
    void labelledCountersAreCollectedOnePerLabelSet() {
        registry.inc(uploadFailuresCount, Map.of("reason", "other"));
        registry.inc(uploadFailuresCount, Map.of("reason", "other"));
        registry.inc(uploadFailuresCount, Map.of("reason", "not_found"), 3);
        // A registered label set is reported at 0 before any increment.
        registry.registerLabelsToMetric(uploadFailuresCount, Map.of("reason", "rate_limit"));

        List<Metric> metrics = registry.collectAndMap(List.of(uploadFailuresCount));

        assertEquals(Map.of("other", 2.0, "not_found", 3.0, "rate_limit", 0.0), metrics.stream()
                .collect(Collectors.toMap(m -> m.getLabels().get("reason"), Metric::getValue)));
        assertEquals("p1", metrics.get(0).getLabels().get("id"));
        // "id" clashes with a provider label and is rejected, and counting a summary metric is
        // rejected too.
        assertThrows(IllegalArgumentException.class, () -> registry.inc(uploadFailuresCount, Map.of("id", "x")));
        assertThrows(IllegalArgumentException.class, () -> registry.inc(uploadBinarySpeed));
    }

    @Test
    void speedSummariesObserveBytesPerSecond() {
        long now = System.currentTimeMillis();
        // Returns true only when the sample is recorded. Zero bytes and a start time in the future
        // are dropped.
        assertTrue(registry.observeSpeed(uploadBinarySpeed, 1000, now - 100));
        assertFalse(registry.observeSpeed(uploadBinarySpeed, 0, now - 100));
        assertFalse(registry.observeSpeed(uploadBinarySpeed, 1000, now + 60_000));
        assertThrows(IllegalArgumentException.class, () -> registry.observeSpeed(uploadBinary, 10, now));

        List<Metric> metrics = registry.collectAndMap(List.of(uploadBinarySpeed, downloadBinarySpeed));

        assertEquals(1, metrics.size(), "a summary never observed is not collected");
        Metric speed = metrics.get(0);
        assertEquals(List.of("binaries_upload_speed", 1L, PROVIDER_LABELS), List.of(speed.getName(), speed.getCount(), speed.getLabels()));
        // 1000 bytes over at least 100 ms is at most 10,000 bytes per second.
        assertTrue(speed.getSum() > 0 && speed.getSum() <= 10_000, "1000 bytes in >= 100 ms: " + speed.getSum());
    }
}
