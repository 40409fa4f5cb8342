/*
 * Reads one snapshot of an Apache pooling connection manager's totals and turns it into four gauge
 * metrics: available, leased, pending and max connections. All four carry the same name and id
 * labels, so metrics from different pools and providers stay apart.
 */
package org.jalrenor.storage.binstore.metrics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.NonNull;

import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.pool.PoolStats;
import org.jalrenor.metrics.model.Metric;

public class StorageHttpPoolMetricHelper {

    public static List<Metric> collect(@NonNull PoolingHttpClientConnectionManager pool, String poolName, String providerId) {
        // A single total-stats call, so all four values come from the same moment.
        PoolStats stats = pool.getTotalStats();

        // Map.of rejects null values, so a null poolName or providerId throws NullPointerException
        // here.
        var labels = Map.<String, Object>of("name", poolName, "id", providerId);

        List<Metric> metrics = new ArrayList<>();
        metrics.add(BinaryStoreMetric.httpConnectionAvailable.toJfrogMetric().value(stats.getAvailable()).labels(labels).build());

        metrics.add(BinaryStoreMetric.httpConnectionLeased.toJfrogMetric().value(stats.getLeased()).labels(labels).build());

        metrics.add(BinaryStoreMetric.httpConnectionPending.toJfrogMetric().value(stats.getPending()).labels(labels).build());

        metrics.add(BinaryStoreMetric.httpConnectionMax.toJfrogMetric().value(stats.getMax()).labels(labels).build());

        return metrics;
    }

}
