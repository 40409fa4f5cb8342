/*
 * Maps each upload state to the upper-case string written to storage, and maps that string back.
 */
package org.jalrenor.storage.mpu.entity;

import java.util.Arrays;

/**
 * The states of a multipart upload, stored by their display names.
 */
public enum MultipartUploadStatus {
    Parts("PARTS"),
    Queued("QUEUED"),
    Processing("PROCESSING"),
    Finished("FINISHED"),
    Aborted("ABORTED"),
    RetryableError("RETRYABLE_ERROR"),
    NonRetryableError("NON_RETRYABLE_ERROR");

    private final String displayName;

    MultipartUploadStatus(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Scans the seven constants for an exact, case-sensitive match: "QUEUED" gives Queued, while
     * "Queued" or null finds nothing and throws IllegalArgumentException.
     */
    public static MultipartUploadStatus fromDisplayName(String displayName) {
        return Arrays.stream(values())
                .filter(status -> status.displayName.equals(displayName))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown multipart upload status: " + displayName));
    }
}
