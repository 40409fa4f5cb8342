package org.jalrenor.storage.opentracing;

import jakarta.annotation.Nullable;

/**
 * The tracer the binary store runs its tasks with, over the host's OpenTelemetry or OpenTracing tracer.
 */
public interface BinaryStoreTracer {

    /**
     * @return the context of the active span, to hand to a task that runs later, or null when none is active
     */
    @Nullable
    Object currentContext();

    /**
     * Starts a span and makes it active, as a child of the given context or as a new trace when it is null.
     * @return closing it deactivates and finishes the span
     */
    AutoCloseable startActiveSpan(String operationName, @Nullable Object parentContext);

    /**
     * @return the trace id of the active span, or an empty string when none is active
     */
    String getCurrentTraceId();
}
