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

import java.util.List;
import java.util.concurrent.*;

import org.jalrenor.storage.concurrent.BinaryStoreExecutor;
import org.jalrenor.storage.opentracing.legacy.BinaryStoreLegacyTracer;
import org.jalrenor.storage.opentracing.otel.BinaryStoreTelemetryTracer;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** A task's span is a child of the submitter's span only when it inherits it. */
class BinaryStoreTracersTest {

    @ParameterizedTest(name = "inheritSpan={0}")
    @ValueSource(booleans = {true, false})
    void legacyTracer(boolean inheritSpan) throws Exception {
        MockTracer mockTracer = new MockTracer();
        BinaryStoreLegacyTracer tracer = new BinaryStoreLegacyTracer(mockTracer);
        MockSpan parent = mockTracer.buildSpan("request").start();
        String traceIdInTask;
        try (Scope ignored = mockTracer.activateSpan(parent)) {
            traceIdInTask = runTask(tracer, inheritSpan);
        }

        // The parent is never finished, so the only finished span is the task's.
        MockSpan task = mockTracer.finishedSpans().get(0);
        // The trace id read inside the task is the task span's own, so the task ran with its span
        // active.
        assertEquals(List.of("task", task.context().toTraceId()), List.of(task.operationName(), traceIdInTask));
        assertEquals(inheritSpan, task.parentId() == parent.context().spanId());
        assertEquals(inheritSpan, traceIdInTask.equals(parent.context().toTraceId()));
    }

    @ParameterizedTest(name = "inheritSpan={0}")
    @ValueSource(booleans = {true, false})
    void telemetryTracer(boolean inheritSpan) throws Exception {
        InMemorySpanExporter exporter = InMemorySpanExporter.create();
        // SimpleSpanProcessor exports each span as soon as it ends, so the exporter holds the task
        // span without a flush.
        Tracer otelTracer = SdkTracerProvider.builder().addSpanProcessor(SimpleSpanProcessor.create(exporter)).build().get("test");
        BinaryStoreTelemetryTracer tracer = new BinaryStoreTelemetryTracer(otelTracer);
        Span parent = otelTracer.spanBuilder("request").startSpan();
        String traceIdInTask;
        try (io.opentelemetry.context.Scope ignored = parent.makeCurrent()) {
            traceIdInTask = runTask(tracer, inheritSpan);
        }

        // The parent is never ended, so the only exported span is the task's.
        SpanData task = exporter.getFinishedSpanItems().get(0);
        assertEquals(List.of("task", task.getTraceId()), List.of(task.getName(), traceIdInTask));
        assertEquals(inheritSpan, task.getParentSpanId().equals(parent.getSpanContext().getSpanId()));
        assertEquals(inheritSpan, traceIdInTask.equals(parent.getSpanContext().getTraceId()));
    }

    private static String runTask(BinaryStoreTracer tracer, boolean inheritSpan) throws Exception {
        // The task runs on its own thread, so the submitter's active span can reach it only
        // through the executor.
        ExecutorService pool = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "task"));
        try {
            // The timeout fails the test instead of hanging it if the task never completes.
            return new BinaryStoreExecutor(pool, tracer, inheritSpan).submit(tracer::getCurrentTraceId).get(5, TimeUnit.SECONDS);
        } finally {
            pool.shutdown();
            // Awaiting termination means the task thread is done before its span is read.
            pool.awaitTermination(5, TimeUnit.SECONDS);
        }
    }
}
