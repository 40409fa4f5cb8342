/*
 * Keeps in-memory metric state in three Guava LoadingCaches that create an entry on first access:
 * plain counters per metric, counters per metric plus a custom label map, and summaries. Callers
 * record values through inc, observeSpeed and time, and collectAndMap later reads that state back
 * as Metric objects carrying the reserved "name"/"id" labels fixed at construction. Counter and
 * summary methods reject a metric of the wrong report type with IllegalArgumentException. The
 * caches are built without size or expiry limits, so an entry stays once it is created.
 */
package org.jalrenor.storage.binstore.metrics;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.LongAdder;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.util.StorageExceptionUtils;
import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.Metric.MetricBuilder;
import org.jalrenor.metrics.model.Metric.MetricType;
import org.jalrenor.metrics.model.Summary;

@Slf4j
public class StorageMetricRegistryImpl implements StorageMetricRegistry {

    private static final double QUANTILE_PRECISION = 0.01;
    /**
     * Every Summary gets the 99th, 50th and 1st percentiles, each with an allowed error of 0.01.
     */
    private static final Map<Double, Double> SUMMARY_QUANTILES = Map.of(
            0.99d, QUANTILE_PRECISION,
            0.5d, QUANTILE_PRECISION,
            0.01d, QUANTILE_PRECISION);
    /**
     * Passed to every Summary constructor as its age argument: 300 seconds.
     */
    private static final int AGE_SECONDS = 5 * 60; // 5 minutes
    /**
     * Record equality is used for the key, so two label maps with equal entries share one adder.
     */
    private final LoadingCache<BinaryStoreMetricWithLabels, LongAdder> binaryStoreMetricWithLabelsRegistry;
    // The map for recording metrics increase
    private final LoadingCache<BinaryStoreMetric, LongAdder> registry = CacheBuilder.newBuilder()
            .build(new CacheLoader<>() {
                @Override
                public LongAdder load(@NonNull BinaryStoreMetric key) {
                    return new LongAdder();
                }
            });
    /**
     * Created lazily per metric by the loader in the private constructor, carrying the reserved
     * labels.
     */
    private final LoadingCache<BinaryStoreMetric, Summary> summaryRegistry;
    private final Map<String, String> reservedLabels;

    /**
     * The labels become "name" = providerType and "id" = providerId, which is why
     * verifyLabelNameAllowed rejects those two keys.
     */
    public StorageMetricRegistryImpl(String providerId, String providerType) {
        this(Map.of("name", providerType, "id", providerId));
    }

    public StorageMetricRegistryImpl() {
        this(Map.of());
    }

    private StorageMetricRegistryImpl(Map<String, String> reservedLabels) {
        this.reservedLabels = reservedLabels;
        // The loader captures reservedLabels, so each summary carries the provider labels from its
        // first observation.
        summaryRegistry = CacheBuilder.newBuilder()
                .build(new CacheLoader<>() {
                    @Override
                    public Summary load(@NonNull BinaryStoreMetric metric) {
                        return new Summary(metric.getKey(), reservedLabels, SUMMARY_QUANTILES, metric.getDescription(), AGE_SECONDS);
                    }
                });
        binaryStoreMetricWithLabelsRegistry = CacheBuilder.newBuilder()
                .build(new CacheLoader<>() {
                    @Override
                    public LongAdder load(@NonNull BinaryStoreMetricWithLabels key) {
                        return new LongAdder();
                    }
                });
    }

    @Override
    public boolean observeSpeed(BinaryStoreMetric metric, long length, long startMillis) {
        // The check is outside the try, so a wrong report type reaches the caller instead of being
        // logged and turned into false.
        if (metric.getReportType() != MetricType.SUMMARY) {
            throw new IllegalArgumentException("Only summaries can be observed");
        }
        try {
            if (length <= 0) {
                log.trace("Length is zero, do not observe speed for {}", metric.getKey());
                return false;
            }
            // This is zero when the call happens within the start millisecond, and negative if
            // startMillis lies in the future.
            long time = System.currentTimeMillis() - startMillis;
            if (time <= 0) {
                log.trace("Time is zero, do not observe speed for {}, length={}", metric.getKey(), length);
                return false;
            }
            // For example, 5000 units in 250 ms gives 5000 * 1000 / 250 = 20000 per second.
            double speed = calculateSpeed(length, time);
            summaryRegistry.get(metric).observe(speed);
            return true;
        } catch (Exception e) {
            StorageExceptionUtils.debugOrWarn(log, "Exception while observing summary " + metric.name(), e);
            return false;
        }
    }

    @Override
    public boolean time(BinaryStoreMetric metric, Runnable timeable) {
        if (metric.getReportType() != MetricType.SUMMARY) {
            throw new IllegalArgumentException("Only summaries are allowed");
        }
        try {
            // The Summary runs the runnable and records its duration; ExecutionException can only
            // come from the cache lookup.
            summaryRegistry.get(metric).time(timeable);
            return true;
        } catch (ExecutionException e) {
            StorageExceptionUtils.debugOrWarn(log, "Exception while observing summary " + metric.name(), e);
            return false;
        }
    }

    @Override
    public void inc(BinaryStoreMetric metric) {
        inc(metric, 1);
    }

    @Override
    public void inc(BinaryStoreMetric metric, long value) {
        // BYTES metrics are accumulated the same way as counters.
        if (metric.getReportType() != MetricType.COUNTER && metric.getReportType() != MetricType.BYTES) {
            throw new IllegalArgumentException("Only counters can be incremented.");
        }
        // getUnchecked creates a zero adder for a metric seen for the first time.
        LongAdder adder = registry.getUnchecked(metric);
        adder.add(value);
    }

    @Override
    public void inc(BinaryStoreMetric metric, Map<String, Object> labels) {
        verifyLabelNameAllowed(labels);
        inc(metric, labels, 1);
    }

    @Override
    public void inc(BinaryStoreMetric metric, Map<String, Object> labels, long value) {
        if (metric.getReportType() != MetricType.COUNTER && metric.getReportType() != MetricType.BYTES) {
            throw new IllegalArgumentException("Only counters can be incremented.");
        }
        BinaryStoreMetricWithLabels binaryStoreMetricWithLabels = new BinaryStoreMetricWithLabels(metric, labels);
        // The debug line is written only when this metric/label combination has no adder yet.
        if (binaryStoreMetricWithLabelsRegistry.getIfPresent(binaryStoreMetricWithLabels) == null) {
            String labelsAsString = labels.entrySet().stream()
                    .map(entry -> entry.getKey() + ": " + entry.getValue())
                    .collect(Collectors.joining("\n"));
            log.debug("Registering labels {}", labelsAsString);
        }
        binaryStoreMetricWithLabelsRegistry.getUnchecked(binaryStoreMetricWithLabels).add(value);
    }

    @VisibleForTesting
    public Long getMetric(BinaryStoreMetric metric) {
        // Reading an unknown metric creates its adder, so it returns 0 and the metric stays
        // registered.
        LongAdder adder = registry.getUnchecked(metric);
        return adder.longValue();
    }

    @Override
    public List<Metric> collectAndMap(List<BinaryStoreMetric> toCollect) {
        List<Metric> result = new LinkedList<>();
        for (BinaryStoreMetric metric : toCollect) {
            // If any labelled series exists for the metric, only those are reported and the
            // unlabelled adder is skipped. For example, after inc(m) and inc(m, {"op": "get"}),
            // only the "get" series appears.
            if (metric.getReportType() == MetricType.BYTES || metric.getReportType() == MetricType.COUNTER) {
                List<Metric> metricsWithLabels = collectAllLabelsForMetric(metric);
                if (!metricsWithLabels.isEmpty()) {
                    result.addAll(metricsWithLabels);
                } else {
                    // The reserved labels are copied into a fresh HashMap before being handed to
                    // the builder.
                    MetricBuilder builder = metric.toJfrogMetric().labels(new HashMap<>(reservedLabels));
                    builder.value(getMetric(metric));
                    result.add(builder.build());
                }
            }
            if (metric.getReportType() == MetricType.SUMMARY) {
                // getIfPresent keeps collection from creating empty summaries, so only summaries
                // already created appear.
                Summary summary = summaryRegistry.getIfPresent(metric);
                if (summary != null) {
                    result.add(summaryRegistry.getUnchecked(metric).getMetric());
                }
            }
        }
        return result;
    }

    private List<Metric> collectAllLabelsForMetric(BinaryStoreMetric binaryStoreMetric) {
        // Every labelled entry is scanned and matched with ==, so an entry counts only for that
        // same metric instance.
        return binaryStoreMetricWithLabelsRegistry
                .asMap()
                .entrySet()
                .stream()
                .filter(entry -> binaryStoreMetric == entry.getKey().binaryStoreMetric)
                .map(entry -> {
                    Map<String, Object> allLabels = new HashMap<>(reservedLabels);
                    // Custom labels are added after the reserved ones, so on a shared key the
                    // custom value wins.
                    allLabels.putAll(entry.getKey().labels());
                    BinaryStoreMetric metric = entry.getKey().binaryStoreMetric();
                    MetricBuilder builder = metric.toJfrogMetric().labels(allLabels);
                    builder.value(entry.getValue().longValue());
                    return builder.build();
                })
                .toList();
    }

    @VisibleForTesting
    public Metric getSummary(BinaryStoreMetric metric) {
        // A summary that does not exist yet is created here, and collectAndMap will report it
        // afterwards.
        return summaryRegistry.getUnchecked(metric).getMetric();
    }

    @Override
    public void registerLabelsToMetric(@NonNull BinaryStoreMetric binaryStoreMetric, @NonNull Map<String, Object> labels) {
        if (binaryStoreMetric.getReportType() != MetricType.COUNTER && binaryStoreMetric.getReportType() != MetricType.BYTES) {
            throw new IllegalArgumentException("Only counters can be incremented.");
        }
        verifyLabelNameAllowed(labels);
        // The labelled series is registered with value 0, so collectAndMap reports it before the
        // first increment.
        binaryStoreMetricWithLabelsRegistry.getUnchecked(new BinaryStoreMetricWithLabels(binaryStoreMetric, labels));
    }

    private void verifyLabelNameAllowed(Map<String, Object> labels) {
        if (labels.containsKey("name") || labels.containsKey("id")) {
            throw new IllegalArgumentException("\"name\" and \"id\" are reserved label. " +
                    "They cannot be used as custom label names.");
        }
    }

    private static double calculateSpeed(long length, long time) {
        // Length per millisecond is multiplied by 1000 to give length per second; time is positive
        // here because observeSpeed filters zero and negative values.
        return (double) length * 1000 / time;
    }

    /**
     * Equality and hashing come from both components, so equal label maps map to one cache entry.
     */
    private record BinaryStoreMetricWithLabels(BinaryStoreMetric binaryStoreMetric, Map<String, Object> labels) {
    }

}
