package org.jalrenor.storage.opentracing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.Tracer;
import io.opentelemetry.sdk.testing.exporter.InMemorySpanExporter;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor;
import io.opentracing.Scope;
import io.opentracing.mock.MockSpan;
import io.opentracing.mock.MockTracer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jalrenor.storage.concurrent.BinaryStoreExecutor;
import org.jalrenor.storage.opentracing.legacy.BinaryStoreLegacyTracer;
import org.jalrenor.storage.opentracing.otel.BinaryStoreTelemetryTracer;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * A task run through a {@link BinaryStoreExecutor} gets a span of its own, named after its thread; it is a child
 * of the span active at submission only when the executor inherits spans.
 */
class BinaryStoreTracersTest {

    private static final String TASK_THREAD = "task-thread";

    @ParameterizedTest(name = "inheritSpan={0}")
    @ValueSource(booleans = {true, false})
    void legacyTracer(boolean inheritSpan) throws Exception {
        MockTracer mockTracer = new MockTracer();
        BinaryStoreLegacyTracer tracer = new BinaryStoreLegacyTracer(mockTracer);
        assertEquals("", tracer.getCurrentTraceId());
        MockSpan parent = mockTracer.buildSpan("request").start();
        String traceIdInTask;
        try (Scope ignored = mockTracer.activateSpan(parent)) {
            traceIdInTask = runTask(tracer, inheritSpan);
        }
        parent.finish();

        MockSpan task = mockTracer.finishedSpans().stream()
                .filter(span -> span.operationName().equals(TASK_THREAD)).findFirst().orElseThrow();
        assertEquals(task.context().toTraceId(), traceIdInTask, "the task's span is active while it runs");
        assertEquals(inheritSpan, task.parentId() == parent.context().spanId());
        assertEquals(inheritSpan, task.context().toTraceId().equals(parent.context().toTraceId()));
    }

    @ParameterizedTest(name = "inheritSpan={0}")
    @ValueSource(booleans = {true, false})
    void telemetryTracer(boolean inheritSpan) throws Exception {
        InMemorySpanExporter exporter = InMemorySpanExporter.create();
        try (SdkTracerProvider provider = SdkTracerProvider.builder()
                .addSpanProcessor(SimpleSpanProcessor.create(exporter)).build()) {
            Tracer otelTracer = provider.get("test");
            BinaryStoreTelemetryTracer tracer = new BinaryStoreTelemetryTracer(otelTracer);
            assertEquals("", tracer.getCurrentTraceId());
            Span parent = otelTracer.spanBuilder("request").startSpan();
            String traceIdInTask;
            try (io.opentelemetry.context.Scope ignored = parent.makeCurrent()) {
                traceIdInTask = runTask(tracer, inheritSpan);
            }
            parent.end();

            SpanData task = exporter.getFinishedSpanItems().stream()
                    .filter(span -> span.getName().equals(TASK_THREAD)).findFirst().orElseThrow();
            assertEquals(task.getTraceId(), traceIdInTask, "the task's span is active while it runs");
            assertEquals(inheritSpan, task.getParentSpanId().equals(parent.getSpanContext().getSpanId()));
            assertEquals(inheritSpan, task.getTraceId().equals(parent.getSpanContext().getTraceId()));
        }
    }

    /**
     * Submits a task from the current thread; returns the trace id the task sees.
     */
    private static String runTask(BinaryStoreTracer tracer, boolean inheritSpan) throws Exception {
        ExecutorService pool = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, TASK_THREAD));
        try {
            return new BinaryStoreExecutor(pool, tracer, inheritSpan).submit(tracer::getCurrentTraceId)
                    .get(5, TimeUnit.SECONDS);
        } finally {
            pool.shutdownNow();
            pool.awaitTermination(5, TimeUnit.SECONDS);
        }
    }
}
