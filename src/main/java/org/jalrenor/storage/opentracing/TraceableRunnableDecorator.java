package org.jalrenor.storage.opentracing;

import lombok.extern.slf4j.Slf4j;

/**
 * Runs a task in a span of its own: a child of the span active when the task was created if it inherits it,
 * else the root of a new trace.
 */
@Slf4j
public class TraceableRunnableDecorator implements Runnable {

    private final Runnable delegate;
    private final BinaryStoreTracer tracer;
    private final Object parentContext;

    public TraceableRunnableDecorator(Runnable delegate, BinaryStoreTracer tracer, boolean inheritSpan) {
        this.delegate = delegate;
        this.tracer = tracer;
        this.parentContext = inheritSpan ? tracer.currentContext() : null;
    }

    @Override
    public void run() {
        try (AutoCloseable ignored = tracer.startActiveSpan(Thread.currentThread().getName(), parentContext)) {
            delegate.run();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            log.debug("Failed to finish the span of a task", e);
        }
    }
}
