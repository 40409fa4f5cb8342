package org.jalrenor.storage.binstore.metrics;

import static org.jalrenor.storage.binstore.metrics.BinaryStoreMetric.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jalrenor.metrics.model.Metric;
import org.junit.jupiter.api.Test;

class StorageMetricRegistryImplTest {

    private final StorageMetricRegistryImpl registry = new StorageMetricRegistryImpl("p1", "file-system");

    @Test
    void countersAreCollectedWithTheProviderLabels() {
        registry.inc(binariesNotFound);
        registry.inc(binariesNotFound, 4);

        List<Metric> metrics = registry.collectAndMap(List.of(binariesNotFound, uploadBinary, binariesCount));

        assertEquals(2, metrics.size(), "the gauge is not collected");
        Metric notFound = metrics.get(0);
        assertEquals("binaries_not_found", notFound.getName());
        assertEquals(Metric.MetricType.COUNTER, notFound.getType());
        assertEquals(5, notFound.getValue());
        assertEquals(Map.of("name", "file-system", "id", "p1"), notFound.getLabels());
        assertEquals(0, metrics.get(1).getValue(), "a counter never incremented reports 0");
    }

    @Test
    void labelledCountersAreCollectedOnePerLabelSet() {
        registry.inc(uploadFailuresCount, Map.of("reason", "other"));
        registry.inc(uploadFailuresCount, Map.of("reason", "other"));
        registry.inc(uploadFailuresCount, Map.of("reason", "not_found"), 3);
        registry.registerLabelsToMetric(uploadFailuresCount, Map.of("reason", "rate_limit"));

        Map<Object, Double> byReason = registry.collectAndMap(List.of(uploadFailuresCount)).stream()
                .peek(m -> assertEquals("p1", m.getLabels().get("id")))
                .collect(Collectors.toMap(m -> m.getLabels().get("reason"), Metric::getValue));

        assertEquals(Map.of("other", 2.0, "not_found", 3.0, "rate_limit", 0.0), byReason);
    }

    @Test
    void reservedLabelsAndWrongMetricTypesAreRejected() {
        assertThrows(IllegalArgumentException.class, () -> registry.inc(uploadFailuresCount, Map.of("id", "x")));
        assertThrows(IllegalArgumentException.class,
                () -> registry.registerLabelsToMetric(uploadFailuresCount, Map.of("name", "x")));
        assertThrows(IllegalArgumentException.class, () -> registry.inc(uploadBinarySpeed));
        assertThrows(IllegalArgumentException.class, () -> registry.observeSpeed(uploadBinary, 10, 0));
        assertThrows(IllegalArgumentException.class, () -> registry.time(uploadBinary, () -> { }));
    }

    @Test
    void speedSummariesObserveBytesPerSecond() {
        long now = System.currentTimeMillis();
        assertTrue(registry.observeSpeed(uploadBinarySpeed, 1000, now - 100));
        assertFalse(registry.observeSpeed(uploadBinarySpeed, 0, now - 100), "empty upload");
        assertFalse(registry.observeSpeed(uploadBinarySpeed, 1000, now + 60_000), "no time passed");
        boolean[] ran = {false};
        assertTrue(registry.time(internalCopyDuration, () -> ran[0] = true));
        assertTrue(ran[0]);

        List<Metric> metrics = registry.collectAndMap(List.of(uploadBinarySpeed, downloadBinarySpeed, internalCopyDuration));

        assertEquals(2, metrics.size(), "a summary never observed is not collected");
        Metric speed = metrics.get(0);
        assertEquals("binaries_upload_speed", speed.getName());
        assertEquals(Metric.MetricType.SUMMARY, speed.getType());
        assertEquals(1, speed.getCount());
        assertTrue(speed.getSum() > 0 && speed.getSum() <= 10_000, "1000 bytes in at least 100 ms: " + speed.getSum());
        assertEquals(speed.getSum(), speed.getQuantiles().get(0.5));
        assertEquals(Map.of("name", "file-system", "id", "p1"), speed.getLabels());
        assertEquals(1, metrics.get(1).getCount());
    }
}
