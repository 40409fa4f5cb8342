/*
 * Wraps an executor so that each task it runs or schedules first goes into a
 * TraceableRunnableDecorator built with this wrapper's tracer and inheritSpan flag. Lifecycle
 * calls pass straight to the wrapped executor.
 */
package org.jalrenor.storage.concurrent;

import jakarta.annotation.Nonnull;
import org.jalrenor.storage.opentracing.BinaryStoreTracer;
import org.jalrenor.storage.opentracing.TraceableRunnableDecorator;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * An {@link ExecutorService} that runs its tasks through the binary store tracer, over the executor it wraps.
 * Tasks can be scheduled when the wrapped executor is a {@link ScheduledExecutorService}.
 */
public class BinaryStoreExecutor extends AbstractExecutorService {

    private final ExecutorService delegate;
    private final BinaryStoreTracer tracer;
    private final boolean inheritSpan;

    public BinaryStoreExecutor(ExecutorService delegate, BinaryStoreTracer tracer, boolean inheritSpan) {
        this.delegate = delegate;
        this.tracer = tracer;
        this.inheritSpan = inheritSpan;
    }

    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        // Only a ScheduledExecutorService delegate can delay a task; with any other, the call
        // fails here instead of running the task.
        if (!(delegate instanceof ScheduledExecutorService scheduledExecutorService)) {
            throw new IllegalStateException("The wrapped executor cannot schedule tasks");
        }
        return scheduledExecutorService.schedule(decorate(command), delay, unit);
    }

    @Override
    public void execute(@Nonnull Runnable command) {
        // Decorating here also covers submit, invokeAll and invokeAny, since
        // AbstractExecutorService routes them through execute.
        delegate.execute(decorate(command));
    }

    /**
     * Each task gets its own decorator, and inheritSpan is passed on as given.
     */
    private Runnable decorate(Runnable command) {
        return new TraceableRunnableDecorator(command, tracer, inheritSpan);
    }

    @Override
    public void shutdown() {
        delegate.shutdown();
    }

    @Nonnull
    @Override
    public List<Runnable> shutdownNow() {
        // Tasks queued through this wrapper come back as their decorators, not as the runnables
        // callers passed in.
        return delegate.shutdownNow();
    }

    @Override
    public boolean isShutdown() {
        return delegate.isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return delegate.isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeout, @Nonnull TimeUnit unit) throws InterruptedException {
        return delegate.awaitTermination(timeout, unit);
    }
}
