/*
 * Lets the binary store record speeds, timed tasks and counter increments, each keyed by a
 * BinaryStoreMetric entry and optionally labelled. Those entries can then be collected as a list
 * of framework Metric objects, and labels can be registered to a metric up front.
 */
package org.jalrenor.storage.binstore.metrics;

import java.util.List;
import java.util.Map;

import org.jalrenor.metrics.model.Metric;

/**
 * API used for metric collecting from binarystore
 */
public interface StorageMetricRegistry {

    /**
     * Takes the byte length and the start time in epoch milliseconds, not a duration.
     */
    boolean observeSpeed(BinaryStoreMetric metric, long length, long startMillis);

    boolean time(BinaryStoreMetric metric, Runnable task);

    void inc(BinaryStoreMetric metric);

    void inc(BinaryStoreMetric metric, long value);

    void inc(BinaryStoreMetric metric, Map<String, Object> labels);

    void inc(BinaryStoreMetric metric, Map<String, Object> labels, long value);

    List<Metric> collectAndMap(List<BinaryStoreMetric> metrics);

    void registerLabelsToMetric(BinaryStoreMetric metric, Map<String, Object> labels);

}
