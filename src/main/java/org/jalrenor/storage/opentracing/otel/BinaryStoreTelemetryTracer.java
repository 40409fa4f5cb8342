/*
 * Adapts an OpenTelemetry Tracer to the module's tracer interface. currentContext captures the
 * whole current Context only when a valid span is running, and startActiveSpan starts a span and
 * makes it current. Callers must close the returned closer to leave that scope and end the span.
 */
package org.jalrenor.storage.opentracing.otel;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanBuilder;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;
import jakarta.annotation.Nullable;
import org.jalrenor.storage.opentracing.BinaryStoreTracer;

/**
 * {@link BinaryStoreTracer} over the host's OpenTelemetry tracer.
 */
public class BinaryStoreTelemetryTracer implements BinaryStoreTracer {

    private final Tracer tracer;

    public BinaryStoreTelemetryTracer(Tracer tracer) {
        this.tracer = tracer;
    }

    @Nullable
    @Override
    public Object currentContext() {
        // An invalid span context means no span is active, so null is returned and a later task
        // starts a root span.
        return Span.current().getSpanContext().isValid() ? Context.current() : null;
    }

    @Override
    public AutoCloseable startActiveSpan(String operationName, @Nullable Object parentContext) {
        SpanBuilder builder = tracer.spanBuilder(operationName);
        // Only an OpenTelemetry Context counts as a parent; null or a context from the OpenTracing
        // adapter leads to setNoParent and a new trace.
        builder = parentContext instanceof Context context ? builder.setParent(context) : builder.setNoParent();
        Span span = builder.startSpan();
        Scope scope = span.makeCurrent();
        // Leaves the scope before ending the span, so the previous context is current again once
        // the span is ended.
        return () -> {
            scope.close();
            span.end();
        };
    }

    @Override
    public String getCurrentTraceId() {
        Span span = Span.current();
        // An empty string stands for no valid current span.
        return span.getSpanContext().isValid() ? span.getSpanContext().getTraceId() : "";
    }
}
