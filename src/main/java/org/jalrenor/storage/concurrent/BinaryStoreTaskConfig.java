package org.jalrenor.storage.concurrent;

import lombok.Builder;
import lombok.Getter;

import java.util.concurrent.TimeUnit;

/**
 * The schedule of a periodic binary store task.
 */
@Getter
@Builder
public class BinaryStoreTaskConfig {

    private final String taskName;
    private final long interval;
    @Builder.Default
    private final TimeUnit timeUnit = TimeUnit.MILLISECONDS;
    private final long initialDelay;
}
