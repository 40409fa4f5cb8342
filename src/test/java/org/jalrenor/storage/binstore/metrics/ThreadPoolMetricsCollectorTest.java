package org.jalrenor.storage.binstore.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jalrenor.metrics.model.Metric;
import org.junit.jupiter.api.Test;

class ThreadPoolMetricsCollectorTest {

    private static ThreadPoolExecutor pool(int threads) {
        return new ThreadPoolExecutor(threads, threads, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    }

    @Test
    void poolsOfOneNameAreReportedAsTheirAverage() throws Exception {
        ThreadPoolExecutor busy = pool(1);
        ThreadPoolExecutor idle = pool(3);
        ThreadPoolExecutor other = pool(2);
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        try {
            Runnable blocking = () -> {
                started.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            };
            busy.execute(blocking);
            assertTrue(started.await(5, TimeUnit.SECONDS));
            busy.execute(blocking);
            busy.execute(blocking);

            ThreadPoolMetricsCollector collector = new ThreadPoolMetricsCollector();
            collector.addToMetrics(busy, "uploads-%s");
            collector.addToMetrics(idle, "uploads");
            collector.addToMetrics(other, "other-%s");
            List<Metric> metrics = collector.collect();

            assertEquals(4, metrics.size());
            assertEquals(Map.of("name", "uploads", "maxPoolSize", 2.0, "mergedPools", 2), labelsOf(metrics, "uploads"));
            assertEquals(0.5, valueOf(metrics, "uploads", "active_count"));
            assertEquals(1.0, valueOf(metrics, "uploads", "pending_tasks"));
            assertEquals(Map.of("name", "other", "maxPoolSize", 2.0, "mergedPools", 0), labelsOf(metrics, "other"));
            assertEquals(0.0, valueOf(metrics, "other", "active_count"));
        } finally {
            release.countDown();
            busy.shutdownNow();
            idle.shutdownNow();
            other.shutdownNow();
        }
    }

    private static Map<String, Object> labelsOf(List<Metric> metrics, String pool) {
        return metrics.stream().filter(m -> pool.equals(m.getLabels().get("name"))).findFirst().orElseThrow().getLabels();
    }

    private static double valueOf(List<Metric> metrics, String pool, String metric) {
        return metrics.stream().filter(m -> pool.equals(m.getLabels().get("name")) && metric.equals(m.getName()))
                .findFirst().orElseThrow().getValue();
    }
}
