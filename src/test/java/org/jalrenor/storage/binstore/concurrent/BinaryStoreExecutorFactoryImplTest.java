package org.jalrenor.storage.binstore.concurrent;

import static org.junit.jupiter.api.Assertions.*;

import io.opentracing.mock.MockSpan;
import io.opentracing.mock.MockTracer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.storage.binstore.metrics.ThreadPoolMetricsCollector;
import org.jalrenor.storage.concurrent.BinaryStoreExecutor;
import org.jalrenor.storage.concurrent.BinaryStoreTaskConfig;
import org.jalrenor.storage.concurrent.BinaryStoreThreadPoolConfig;
import org.jalrenor.storage.opentracing.legacy.BinaryStoreLegacyTracer;
import org.junit.jupiter.api.Test;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

class BinaryStoreExecutorFactoryImplTest {

    private final MockTracer mockTracer = new MockTracer();
    private final ThreadPoolMetricsCollector metrics = new ThreadPoolMetricsCollector();
    private final BinaryStoreExecutorFactoryImpl factory =
            new BinaryStoreExecutorFactoryImpl(metrics, new BinaryStoreLegacyTracer(mockTracer));

    @Test
    void scheduledTaskRunsPeriodicallyEachRunInARootSpan() throws Exception {
        CountDownLatch threeRuns = new CountDownLatch(3);
        List<String> traceIds = new CopyOnWriteArrayList<>();
        ThreadPoolTaskScheduler scheduler = factory.newScheduledTask(BinaryStoreTaskConfig.builder()
                .taskName("sweeper-").interval(20).build(), () -> {
            traceIds.add(factory.getTracer().getCurrentTraceId());
            threeRuns.countDown();
        });
        try {
            assertTrue(threeRuns.await(5, TimeUnit.SECONDS));
        } finally {
            scheduler.shutdown();
        }
        assertTrue(scheduler.getScheduledExecutor().awaitTermination(5, TimeUnit.SECONDS));
        List<MockSpan> spans = mockTracer.finishedSpans();
        assertEquals(traceIds.size(), spans.size(), "one span per run");
        assertEquals(traceIds.size(), traceIds.stream().distinct().count(), "each run is a trace of its own");
        spans.forEach(span -> {
            assertTrue(span.operationName().startsWith("sweeper-"), span.operationName());
            assertEquals(0, span.parentId());
        });
    }

    @Test
    void fixedPoolRunsTasksAndShowsInTheMetrics() throws Exception {
        BinaryStoreExecutor executor = factory.newFixedThreadPool(2, "fixed-%s", true);
        try {
            CountDownLatch release = new CountDownLatch(1);
            CountDownLatch started = new CountDownLatch(1);
            executor.execute(() -> {
                started.countDown();
                await(release);
            });
            assertTrue(started.await(5, TimeUnit.SECONDS));
            assertEquals(1.0, activeCount("fixed"));
            release.countDown();
            assertTrue(executor.submit(() -> Thread.currentThread().getName()).get(5, TimeUnit.SECONDS).startsWith("fixed-"));
        } finally {
            executor.shutdownNow();
        }
        BinaryStoreExecutor unnamed = factory.newFixedThreadPool(1, null, false);
        assertEquals("binary-store-0", unnamed.submit(() -> Thread.currentThread().getName()).get(5, TimeUnit.SECONDS));
        unnamed.shutdownNow();
        assertTrue(metrics.collect().stream().noneMatch(m -> "binary-store".equals(m.getLabels().get("name"))),
                "a pool not used in metrics is not collected");
    }

    @Test
    void classicPoolRunsTasksAndShowsInTheMetrics() throws Exception {
        BinaryStoreExecutor executor = factory.newClassicThreadPool(BinaryStoreThreadPoolConfig.builder()
                .corePoolSize(1).maxThreads(2).keepAliveTimeout(1).keepAliveTimeoutTimeUnit(TimeUnit.SECONDS)
                .queue(new LinkedBlockingQueue<>()).daemon(true).threadNameFormat("classic-%s").build(), false, true);
        try {
            assertEquals("classic-0", executor.submit(() -> Thread.currentThread().getName()).get(5, TimeUnit.SECONDS));
            assertEquals(2.0, metrics.collect().stream().filter(m -> "classic".equals(m.getLabels().get("name")))
                    .findFirst().orElseThrow().getLabels().get("maxPoolSize"));
        } finally {
            executor.shutdownNow();
        }
        assertThrows(IllegalArgumentException.class, () -> factory.newClassicThreadPool(BinaryStoreThreadPoolConfig.builder()
                .maxThreads(0).queue(new LinkedBlockingQueue<>()).keepAliveTimeoutTimeUnit(TimeUnit.SECONDS).build(), false, true));
    }

    @Test
    void scheduledExecutorSchedulesTracedTasks() throws Exception {
        BinaryStoreExecutor executor = factory.newScheduledExecutorService(1, false, "heartbeat-%s");
        try {
            long start = System.nanoTime();
            List<String> ranOn = new CopyOnWriteArrayList<>();
            executor.schedule(() -> ranOn.add(Thread.currentThread().getName()), 50, TimeUnit.MILLISECONDS)
                    .get(5, TimeUnit.SECONDS);
            assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(50));
            assertEquals(List.of("heartbeat-0"), ranOn);
        } finally {
            executor.shutdownNow();
        }
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS));
        assertEquals("heartbeat-0", mockTracer.finishedSpans().get(0).operationName());
        BinaryStoreExecutor fixed = factory.newFixedThreadPool(1, null, false);
        assertThrows(IllegalStateException.class, () -> fixed.schedule(() -> { }, 1, TimeUnit.MILLISECONDS));
        fixed.shutdownNow();
    }

    private double activeCount(String pool) {
        return metrics.collect().stream()
                .filter(m -> pool.equals(m.getLabels().get("name")) && m.getName().equals("active_count"))
                .mapToDouble(Metric::getValue).findFirst().orElseThrow();
    }

    private static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
