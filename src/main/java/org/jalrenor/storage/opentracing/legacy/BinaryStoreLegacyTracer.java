/*
 * Adapts an OpenTracing Tracer to the module's tracer interface. currentContext hands out the
 * active span's context, and startActiveSpan builds, starts and activates a span. The returned
 * closer must be closed to deactivate and finish that span.
 */
package org.jalrenor.storage.opentracing.legacy;

import io.opentracing.Scope;
import io.opentracing.Span;
import io.opentracing.SpanContext;
import io.opentracing.Tracer;
import jakarta.annotation.Nullable;
import org.jalrenor.storage.opentracing.BinaryStoreTracer;

/**
 * {@link BinaryStoreTracer} over the host's OpenTracing tracer.
 */
public class BinaryStoreLegacyTracer implements BinaryStoreTracer {

    private final Tracer tracer;

    public BinaryStoreLegacyTracer(Tracer tracer) {
        this.tracer = tracer;
    }

    @Nullable
    @Override
    public Object currentContext() {
        Span span = tracer.activeSpan();
        return span == null ? null : span.context();
    }

    @Override
    public AutoCloseable startActiveSpan(String operationName, @Nullable Object parentContext) {
        Tracer.SpanBuilder builder = tracer.buildSpan(operationName);
        // Only a SpanContext becomes the parent; null or any other object ignores the active span
        // and so starts a new trace.
        builder = parentContext instanceof SpanContext context ? builder.asChildOf(context) : builder.ignoreActiveSpan();
        Span span = builder.start();
        Scope scope = tracer.activateSpan(span);
        // Closes the scope before finishing the span, the reverse of the start-then-activate
        // order.
        return () -> {
            scope.close();
            span.finish();
        };
    }

    @Override
    public String getCurrentTraceId() {
        Span span = tracer.activeSpan();
        // With no active span the trace id is an empty string.
        return span == null ? "" : span.context().toTraceId();
    }
}
