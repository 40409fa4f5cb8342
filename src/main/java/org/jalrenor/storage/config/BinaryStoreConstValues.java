package org.jalrenor.storage.config;

/**
 * Settings of the binary store that the host's {@link BinaryStoreConfigService} answers, with their default values.
 */
public enum BinaryStoreConstValues {
    binaryProviderPruneChunkSize("1000"),
    dbOperationsBulkSize("100"),
    totalSizeUseChunks("false"),
    totalSizeQueryChunkSize("10000"),
    totalSizeDelayMillis("0"),
    tempFolderMaxQuotaBytes("0"),
    tempFolderUnknownSizeReservationBytes("10485760"),
    // Multipart uploads: records created more than this many days ago are cleaned up
    multipartUploadCleanupOlderDays("1"),
    // Seconds between the heartbeats that touch the modified date of the uploads being completed
    multipartUploadHeartbeatIntervalSeconds("30"),
    // Seconds without a heartbeat after which an upload being completed counts as lost (a retryable error)
    multipartUploadIdleTimeoutSeconds("300"),
    multipartUploadCompleteThreads("4");

    private final String defaultValue;

    BinaryStoreConstValues(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
