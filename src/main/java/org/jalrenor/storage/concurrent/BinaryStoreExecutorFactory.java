/*
 * Declares how the binary store gets its thread pools: scheduled, fixed, or built from a
 * BinaryStoreThreadPoolConfig, each as a BinaryStoreExecutor. The one exception is the Spring
 * scheduler for a single periodic task.
 */
package org.jalrenor.storage.concurrent;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import org.jalrenor.storage.opentracing.BinaryStoreTracer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * Creates the executors of the binary store, their tasks traced by the binary store tracer.
 */
public interface BinaryStoreExecutorFactory {

    /**
     * The config gives the task's name, interval, time unit and initial delay.
     */
    ThreadPoolTaskScheduler newScheduledTask(BinaryStoreTaskConfig config, Runnable runnable);

    BinaryStoreExecutor newScheduledExecutorService(int numberOfThreads, boolean inheritSpan, @Nonnull String threadNameFormat);

    BinaryStoreExecutor newClassicThreadPool(BinaryStoreThreadPoolConfig config, boolean inheritSpan, boolean usedInMetrics);

    BinaryStoreExecutor newFixedThreadPool(int numberOfThreads, @Nullable String threadNameFormat, boolean usedInMetrics);

    BinaryStoreTracer getTracer();
}
