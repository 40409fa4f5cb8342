/*
 * Builds the executors and schedulers used by the binary store, each named through a Guava thread
 * factory and wrapped with the tracer so submitted work can carry tracing context. Raw executors
 * come from ThreadPoolExecutor or ScheduledThreadPoolExecutor, are optionally registered with the
 * metrics collector, and then pass through the shared ExecutorWrapper to become
 * BinaryStoreExecutor instances. Periodic jobs instead get a Spring ThreadPoolTaskScheduler whose
 * shutdown failures are logged rather than thrown. The collector, tracer and wrapper are fixed at
 * construction and shared by every executor this factory creates.
 */
package org.jalrenor.storage.binstore.concurrent;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.storage.binstore.metrics.ThreadPoolMetricsCollector;
import org.jalrenor.storage.concurrent.BinaryStoreExecutor;
import org.jalrenor.storage.concurrent.BinaryStoreExecutorFactory;
import org.jalrenor.storage.concurrent.BinaryStoreTaskConfig;
import org.jalrenor.storage.concurrent.BinaryStoreThreadPoolConfig;
import org.jalrenor.storage.opentracing.BinaryStoreTracer;
import org.jalrenor.storage.opentracing.TraceableRunnableDecorator;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.PeriodicTrigger;

@Slf4j
public class BinaryStoreExecutorFactoryImpl implements BinaryStoreExecutorFactory {
    private final ThreadPoolMetricsCollector threadPoolMetricsCollector;
    /**
     * Single point where every raw executor becomes a BinaryStoreExecutor; the tracer and
     * inheritSpan flag are handed to it on each call.
     */
    private final ExecutorWrapper wrapper;
    @Getter
    private final BinaryStoreTracer tracer;

    public BinaryStoreExecutorFactoryImpl(ThreadPoolMetricsCollector threadPoolMetricsCollector, BinaryStoreTracer tracer) {
        this.threadPoolMetricsCollector = threadPoolMetricsCollector;
        // The constructor reference fits ExecutorWrapper because BinaryStoreExecutor takes the
        // same three arguments as wrap.
        this.wrapper = BinaryStoreExecutor::new;
        this.tracer = tracer;
    }

    /**
     * Lets callers supply their own wrapping step instead of the default BinaryStoreExecutor
     * constructor.
     */
    public BinaryStoreExecutorFactoryImpl(ThreadPoolMetricsCollector threadPoolMetricsCollector, BinaryStoreTracer tracer, ExecutorWrapper wrapper) {
        this.threadPoolMetricsCollector = threadPoolMetricsCollector;
        this.tracer = tracer;
        this.wrapper = wrapper;
    }

    @Override
    public ThreadPoolTaskScheduler newScheduledTask(BinaryStoreTaskConfig config, Runnable runnable) {
        // The interval and unit from the config define the fixed period between runs.
        PeriodicTrigger trigger = new PeriodicTrigger(config.getInterval(), config.getTimeUnit());
        // A zero or negative initial delay is skipped, so the trigger keeps its default start.
        if (config.getInitialDelay() > 0) {
            trigger.setInitialDelay(config.getInitialDelay());
        }

        // Override ThreadPoolTaskScheduler#shutdown to handle failure during shutting down
        ThreadPoolTaskScheduler taskScheduler = new ThreadPoolTaskScheduler() {
            @Override
            public void shutdown() {
                // A RuntimeException from the parent shutdown is logged with the task name and
                // swallowed, so stopping one scheduler cannot abort the caller's wider shutdown
                // sequence.
                try {
                    super.shutdown();
                } catch (RuntimeException e) {
                    log.error("Failed while shutting down %s, reason: %s".formatted(config.getTaskName(), e.getMessage()));
                    log.debug("Failed while shutting down %s".formatted(config.getTaskName()), e);
                }
            }
        };
        taskScheduler.setThreadNamePrefix(config.getTaskName());
        // Spring's scheduler must be initialized before schedule is called; reversing these two
        // lines would fail because there is no underlying executor yet.
        taskScheduler.initialize();
        // The runnable is decorated with the tracer and a false flag before scheduling; the
        // returned scheduler is the handle the caller shuts down.
        taskScheduler.schedule(new TraceableRunnableDecorator(runnable, tracer, false), trigger);
        return taskScheduler;
    }

    @Override
    public BinaryStoreExecutor newScheduledExecutorService(int numberOfThreads, boolean inheritSpan, @Nonnull String threadNameFormat) {
        // The pool has a fixed core size of numberOfThreads; the name format is passed to Guava
        // unchanged, with no blank check here.
        ScheduledExecutorService taskScheduler = new ScheduledThreadPoolExecutor(numberOfThreads,
                new ThreadFactoryBuilder().setNameFormat(threadNameFormat).build());
        return wrapper.wrap(taskScheduler, tracer, inheritSpan);
    }

    @Override
    public BinaryStoreExecutor newClassicThreadPool(BinaryStoreThreadPoolConfig config, boolean inheritSpan, boolean usedInMetrics) {
        validateConfig(config);
        return wrapper.wrap(createThreadPoolInternal(config, usedInMetrics), tracer, inheritSpan);
    }

    /**
     * Creates an executor wrapped in a {@link BinaryStoreExecutor} with a fixed number of threads.
     *
     * @param numberOfThreads  the number of threads in the executor's alloted pool
     * @param threadNameFormat the prefix to give threads associated with this executor
     * @param usedInMetrics    if the thread pool should be used for metrics
     */
    @Override
    public BinaryStoreExecutor newFixedThreadPool(int numberOfThreads, @Nullable String threadNameFormat, boolean usedInMetrics) {
        // A null, empty or whitespace-only format falls back to the default, which is also the
        // name under which metrics are registered.
        String nameFormat = StringUtils.isBlank(threadNameFormat) ? "binary-store-%s" : threadNameFormat;
        // Core and max sizes are equal and the queue is unbounded, so the pool never grows past
        // numberOfThreads and extra tasks wait in the queue instead of being rejected.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(numberOfThreads, numberOfThreads, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(), new ThreadFactoryBuilder()
                .setNameFormat(nameFormat).build());
        if (usedInMetrics) {
            threadPoolMetricsCollector.addToMetrics(executor, nameFormat);
        }
        // Always wraps with inheritSpan set to true; this method takes no flag for it.
        return wrapper.wrap(executor, tracer, true);
    }

    private ThreadPoolExecutor createThreadPoolInternal(BinaryStoreThreadPoolConfig threadPoolConfig, boolean usedInMetrics) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                threadPoolConfig.getCorePoolSize(),
                threadPoolConfig.getMaxThreads(),
                threadPoolConfig.getKeepAliveTimeout(),                             // timeout to destroy idle threads
                threadPoolConfig.getKeepAliveTimeoutTimeUnit(),
                threadPoolConfig.getQueue(),                                        // buffer for tasks
                getThreadFactory(threadPoolConfig));
        // Without a configured handler the executor keeps ThreadPoolExecutor's default policy,
        // which throws on rejection.
        if (threadPoolConfig.getRejectedExecutionHandler() != null) {
            executor.setRejectedExecutionHandler(threadPoolConfig.getRejectedExecutionHandler());
        }
        // ThreadPoolExecutor rejects enabling core timeout when the keep-alive time is not
        // positive.
        if (threadPoolConfig.isAllowCoreThreadTimeOut()) {
            executor.allowCoreThreadTimeOut(true);
        }
        if (usedInMetrics) {
            // Metrics are keyed by the configured name format.
            threadPoolMetricsCollector.addToMetrics(executor, threadPoolConfig.getThreadNameFormat());
        }
        return executor;
    }

    private ThreadFactory getThreadFactory(BinaryStoreThreadPoolConfig threadPoolConfig) {
        ThreadFactoryBuilder threadFactoryBuilder = new ThreadFactoryBuilder()
                .setDaemon(threadPoolConfig.isDaemon());
        // When no format is set, Guava's builder leaves thread naming to its backing factory.
        if (threadPoolConfig.getThreadNameFormat() != null) {
            threadFactoryBuilder.setNameFormat(threadPoolConfig.getThreadNameFormat());
        }
        return threadFactoryBuilder.build();
    }

    private void validateConfig(BinaryStoreThreadPoolConfig config) {
        // Rejects the config early with one message; ThreadPoolExecutor would otherwise throw its
        // own exceptions for these cases.
        if ((config.getMaxThreads() <= 0) || config.getQueue() == null || config.getKeepAliveTimeoutTimeUnit() == null) {
            throw new IllegalArgumentException("Max threads is <= 0, keep-alive timeout unit, or the executor queue are null");
        }
    }
}
