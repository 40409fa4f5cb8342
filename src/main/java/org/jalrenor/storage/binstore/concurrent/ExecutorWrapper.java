/*
 * Turns a plain ExecutorService into a BinaryStoreExecutor bound to a tracer and a
 * span-inheritance flag.
 */
package org.jalrenor.storage.binstore.concurrent;

import java.util.concurrent.ExecutorService;

import org.jalrenor.storage.concurrent.BinaryStoreExecutor;
import org.jalrenor.storage.opentracing.BinaryStoreTracer;

@FunctionalInterface
public interface ExecutorWrapper {
    BinaryStoreExecutor wrap(ExecutorService executorService, BinaryStoreTracer tracer, boolean inheritSpan);
}
