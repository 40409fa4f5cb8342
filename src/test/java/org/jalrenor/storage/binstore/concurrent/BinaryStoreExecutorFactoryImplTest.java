package org.jalrenor.storage.binstore.concurrent;

import static java.util.concurrent.TimeUnit.*;
import static org.junit.jupiter.api.Assertions.*;

import io.opentracing.mock.MockSpan;
import io.opentracing.mock.MockTracer;

import java.util.*;
import java.util.concurrent.*;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.storage.binstore.metrics.ThreadPoolMetricsCollector;
import org.jalrenor.storage.concurrent.*;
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
        Set<String> traceIds = ConcurrentHashMap.newKeySet();
        // Each run must execute in its own root span, named from the task name.
        ThreadPoolTaskScheduler scheduler = factory.newScheduledTask(
                BinaryStoreTaskConfig.builder().taskName("sweeper-").interval(20).build(), () -> {
                    traceIds.add(factory.getTracer().getCurrentTraceId());
                    threeRuns.countDown();
                });
        assertTrue(threeRuns.await(5, SECONDS));
        scheduler.shutdown();
        assertTrue(scheduler.getScheduledExecutor().awaitTermination(5, SECONDS));

        List<MockSpan> spans = mockTracer.finishedSpans();
        // There is one distinct trace id per run, so the count of finished spans must equal the
        // count of distinct traces. A parent id of 0 marks a root span.
        assertEquals(traceIds.size(), spans.size(), "one span, of a trace of its own, per run");
        spans.forEach(span -> assertTrue(span.operationName().startsWith("sweeper-") && span.parentId() == 0));
    }

    @Test
    void fixedPoolsRunTasksAndShowInTheMetricsMergedByName() throws Exception {
        BinaryStoreExecutor busy = factory.newFixedThreadPool(1, "fixed-%s", true);
        // Both pools share the name format, so the metrics merge them under the name "fixed".
        BinaryStoreExecutor idle = factory.newFixedThreadPool(3, "fixed-%s", true);
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Three tasks on one thread: one blocks on release and two wait in the queue.
        for (int i = 0; i < 3; i++) {
            busy.execute(() -> {
                started.countDown();
                assertDoesNotThrow(() -> release.await());
            });
        }
        assertTrue(started.await(5, SECONDS));
        Metric active = metric("fixed", "active_count");
        // The merged values are per-pool averages. Active is (1 + 0) / 2 = 0.5, pending is (2 + 0)
        // / 2 = 1.0, and maxPoolSize is (1 + 3) / 2 = 2.0.
        assertEquals(List.of(0.5, 1.0), List.of(active.getValue(), metric("fixed", "pending_tasks").getValue()), "the average");
        assertEquals(Map.of("name", "fixed", "maxPoolSize", 2.0, "mergedPools", 2), active.getLabels());
        release.countDown();
        busy.shutdownNow();
        idle.shutdownNow();
    }

    @Test
    void classicPoolRunsTasksAndShowsInTheMetrics() throws Exception {
        var config = BinaryStoreThreadPoolConfig.builder().corePoolSize(1).maxThreads(2)
                .keepAliveTimeoutTimeUnit(SECONDS).queue(new LinkedBlockingQueue<>()).threadNameFormat("classic-%s");
        BinaryStoreExecutor executor = factory.newClassicThreadPool(config.build(), false, true);
        // Thread numbering starts at 0.
        assertEquals("classic-0", executor.submit(() -> Thread.currentThread().getName()).get(5, SECONDS));
        assertEquals(2.0, metric("classic", "pending_tasks").getLabels().get("maxPoolSize"));
        executor.shutdownNow();
        // The builder is reused with only maxThreads changed; 0 threads is rejected.
        assertThrows(IllegalArgumentException.class, () -> factory.newClassicThreadPool(config.maxThreads(0).build(), false, true));
    }

    @Test
    void scheduledExecutorSchedulesTracedTasks() throws Exception {
        BinaryStoreExecutor executor = factory.newScheduledExecutorService(1, false, "heartbeat-%s");
        executor.schedule(() -> { }, 20, MILLISECONDS).get(5, SECONDS);
        executor.shutdown();
        assertTrue(executor.awaitTermination(5, SECONDS));
        // The task's span is named after the thread that ran it.
        assertEquals("heartbeat-0", mockTracer.finishedSpans().get(0).operationName());
    }

    private Metric metric(String pool, String name) {
        return metrics.collect().stream().filter(m -> pool.equals(m.getLabels().get("name")) && m.getName().equals(name))
                .findFirst().orElseThrow();
    }
}
