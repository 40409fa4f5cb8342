/*
 * Holds, through a Lombok builder, the sizes, keep-alive, queue, rejection handler and thread
 * options of a pool. No field has a builder default, so any field left unset stays zero, false or
 * null.
 */
package org.jalrenor.storage.concurrent;

import lombok.Builder;
import lombok.Getter;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.TimeUnit;

/**
 * The settings of a classic thread pool of the binary store.
 */
@Getter
@Builder
public class BinaryStoreThreadPoolConfig {

    private final int corePoolSize;
    private final int maxThreads;
    private final long keepAliveTimeout;
    private final TimeUnit keepAliveTimeoutTimeUnit;
    private final BlockingQueue<Runnable> queue;
    private final RejectedExecutionHandler rejectedExecutionHandler;
    private final boolean allowCoreThreadTimeOut;
    private final boolean daemon;
    private final String threadNameFormat;
}
