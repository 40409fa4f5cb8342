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
    tempFolderUnknownSizeReservationBytes("10485760");

    private final String defaultValue;

    BinaryStoreConstValues(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
