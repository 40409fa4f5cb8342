package org.jalrenor.storage.binstore.metrics;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;

/**
 * This class is responsible for collecting metrics of all monitored thread-pools.
 * It collects metrics for all thread-pools being added to, via the 'addToMetrics' call.
 * <p>
 * A trailing <code>-%s</code> placeholder in the thread-pool executor name
 * is trimmed when used for metrics reporting, so that thread-pools sharing a name
 * are reported together rather than per instance.
 */
public class ThreadPoolMetricsCollector implements MetricProvider {

    /**
     * Weak keys let an executor that is garbage-collected drop out of reporting without being
     * removed. Keys are compared by identity, so adding the same executor again replaces its name.
     */
    private final Cache<ThreadPoolExecutor, String> knownThreadPools = CacheBuilder.newBuilder().weakKeys().build();

    /**
     * Add the thread-pool to be monitored by metrics.
     *
     * @param executor - the Thread-Pool to monitor.
     * @param name     - the name of the Thread-Pool.
     *                 A trailing <code>-%s</code> is removed from it.
     */
    public void addToMetrics(@NonNull ThreadPoolExecutor executor, @NonNull String name) {
        int placeHolderSuffixPos = name.lastIndexOf("-%s");
        // The name is cut at the last "-%s" and anything after it is dropped, e.g. "upload-%s"
        // becomes "upload". A name starting with "-%s" (position 0) is kept unchanged.
        String modifiedName = placeHolderSuffixPos > 0 ? name.substring(0, placeHolderSuffixPos) : name;
        knownThreadPools.put(executor, modifiedName);
    }

    @Override
    @NonNull
    public List<Metric> collect() {
        // Group thread-pools executors by name
        Map<String, List<ThreadPoolExecutor>> byThreadPoolName = knownThreadPools.asMap().entrySet().stream()
                .collect(Collectors.groupingBy(Map.Entry::getValue, Collectors.mapping(Map.Entry::getKey, Collectors.toList())));

        // For each thread-pool name, Average metrics for equivalent thread-pool executors
        List<ThreadPoolMetricsHolder> metricsHolders = byThreadPoolName.entrySet().stream()
                .map(namedList -> {
                    String threadPoolName = namedList.getKey();
                    List<ThreadPoolMetricsHolder> tpMetrics = namedList.getValue().stream()
                            .map(executor -> new ThreadPoolMetricsHolder(threadPoolName, executor)).toList();
                    // A single pool is returned as is, with a merge count of 0. For several pools,
                    // each join onto the fresh zero holder adds one to the count, so the count
                    // equals the number of pools. For example, active counts 4 and 2 sum to 6 over
                    // 2 pools and average to 3.
                    return tpMetrics.size() > 1 ?
                            tpMetrics.stream().reduce(new ThreadPoolMetricsHolder(threadPoolName), ThreadPoolMetricsHolder::join).average() : tpMetrics.get(0);
                }).toList();

        // Return the metrics of each reported thread-pool, as an averaged metric for the entire thread-pool group.
        return metricsHolders.stream()
                .flatMap(metrics -> {
                    // The mergedPools label is 0 for a single pool and the number of pools
                    // otherwise.
                    Map<String, Object> labels = Map.of("name", metrics.name,
                            "maxPoolSize", metrics.maxPoolSize, "mergedPools", metrics.mergedThreadPoolsCount);
                    return Stream.of(
                            BinaryStoreMetric.threadPoolActiveCount.toJfrogMetric().value(metrics.activeCount).labels(labels).build(),
                            BinaryStoreMetric.threadPoolPendingTasks.toJfrogMetric().value(metrics.queueSize).labels(labels).build());
                }).toList();
    }

    @Override
    public ReportType getReportType() {
        return ReportType.CONTINUOUS;
    }

    @Override
    public long getLastUpdatedMillis() {
        return 0;
    }

    @Override
    public String getName() {
        return "jfsh_thread_pool";
    }

    @Override
    public String getDescription() {
        return "Storage Thread Pool Metrics Provider";
    }

    @Override
    public long getRefreshIntervalMillis() {
        return TimeUnit.SECONDS.toMillis(60);
    }

    private static class ThreadPoolMetricsHolder {
        private final String name;
        private double activeCount;
        private double queueSize;
        private double maxPoolSize;
        private int mergedThreadPoolsCount;

        ThreadPoolMetricsHolder(String name) {
            this.name = name;
        }

        ThreadPoolMetricsHolder(String name, ThreadPoolExecutor threadPoolExecutor) {
            this.name = name;
            // These are point-in-time reads of a running executor, so the values may already be
            // stale.
            this.activeCount = threadPoolExecutor.getActiveCount();
            this.queueSize = threadPoolExecutor.getQueue().size();
            this.maxPoolSize = threadPoolExecutor.getMaximumPoolSize();
        }

        /**
         * Adds the metrics of the other ThreadPoolMetricsHolder to this one.
         *
         * @param other Other ThreadPoolMetricsHolder to merge.
         * @return this ThreadPoolMetricsHolder with updated metrics.
         */
        ThreadPoolMetricsHolder join(ThreadPoolMetricsHolder other) {
            // Mutates and returns this holder, which makes it usable as a reduce accumulator. The
            // identity holder must be fresh for each name.
            this.mergedThreadPoolsCount++;
            this.activeCount += other.activeCount;
            this.queueSize += other.queueSize;
            this.maxPoolSize += other.maxPoolSize;
            return this;
        }

        ThreadPoolMetricsHolder average() {
            // A holder that was never joined is returned unchanged, which avoids dividing by zero.
            if (this.mergedThreadPoolsCount == 0) {
                return this;
            }
            ThreadPoolMetricsHolder res = new ThreadPoolMetricsHolder(name);
            res.activeCount = this.activeCount / this.mergedThreadPoolsCount;
            res.queueSize = this.queueSize / this.mergedThreadPoolsCount;
            res.maxPoolSize = this.maxPoolSize / this.mergedThreadPoolsCount;
            res.mergedThreadPoolsCount = mergedThreadPoolsCount;
            return res;
        }
    }
}
