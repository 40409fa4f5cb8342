/*
 * Lists every metric the binary store reports, each with an exported key, a human-readable
 * description and a report type. A constant turns into a metric builder that callers finish with a
 * value and labels, as the HTTP pool helper does. Speed and duration entries use the SUMMARY type
 * and cannot be turned into a builder.
 */
package org.jalrenor.storage.binstore.metrics;

import org.jalrenor.metrics.model.Metric;

public enum BinaryStoreMetric {

    /**
     * Storage-wide figures: stored bytes, binary count, not-found requests and the sharding and
     * shard-accessibility values.
     */
    binariesSizeBytes("storage_size", "Size (bytes) in storage", Metric.MetricType.BYTES),
    shardingOptimizationRequired("sharding_optimization_required", "Counts the total sharding optimizations", Metric.MetricType.COUNTER),
    shardAccessibilityStatus("shard_accessibility_status", "Shard Accessibility Status", Metric.MetricType.GAUGE),
    binariesNotFound("binaries_not_found", "Counts the total request not found", Metric.MetricType.COUNTER),
    binariesCount("binaries_count", "Number of binaries in storage", Metric.MetricType.GAUGE),

    /**
     * Cache figures: evicted bytes, entry ages in seconds, and binaries that skipped the cache,
     * counted overall and separately when skipped for being too large.
     */
    cacheEvictedBytes("cache_evicted", "Counts the amount of cleared bytes from cache-fs", Metric.MetricType.BYTES),
    cacheAverageEntry("cache_average_entry", "Average age of the cache entries", Metric.MetricType.SECONDS),
    cacheOldestEntry("cache_oldest_entry", "Age of the oldest cache entry", Metric.MetricType.SECONDS),
    cacheBypass("cache_bypass", "Counts the total binaries that bypassed the cache", Metric.MetricType.COUNTER),
    cacheBypassLargeBinary("cache_bypass_large_binary", "Counts binaries that weren't cached due to excessive size", Metric.MetricType.COUNTER),

    /**
     * Connection-pool gauges, filled from the pool's total stats by StorageHttpPoolMetricHelper.
     */
    httpConnectionAvailable("http_connection_available", "Available Connections", Metric.MetricType.GAUGE),
    httpConnectionLeased("http_connection_leased", "Leased Connections", Metric.MetricType.GAUGE),
    httpConnectionPending("http_connection_pending", "Pending Connections", Metric.MetricType.GAUGE),
    httpConnectionMax("http_connection_max", "Max Connections", Metric.MetricType.GAUGE),

    threadPoolActiveCount("active_count", "Number of threads that are actively executing tasks", Metric.MetricType.GAUGE),
    threadPoolPendingTasks("pending_tasks", "Number of tasks pending execution", Metric.MetricType.GAUGE),

    /**
     * Plain transfer counters; the matching speeds are the SUMMARY entries further down.
     */
    downloadedBinaries("binaries_download", "Counts the total binaries download", Metric.MetricType.COUNTER),
    downloadedBytes("binaries_bytes_download", "Counts the total bytes downloaded", Metric.MetricType.COUNTER),
    uploadBinary("binaries_upload", "Counts the total binaries uploads", Metric.MetricType.COUNTER),
    uploadedBytes("binaries_bytes_upload", "Counts the total bytes uploaded", Metric.MetricType.COUNTER),

    signedUrlRedirect("signed_url_redirect", "Counts the total signed url redirected", Metric.MetricType.COUNTER),
    signedUrlRedirectBytes("signed_url_redirect_bytes", "Counts the total bytes downloaded via signed urls",
            Metric.MetricType.COUNTER),

    /**
     * The SUMMARY entries (speeds and durations) throw if passed to the builder method below, so
     * they must be recorded another way.
     */
    downloadBinarySpeed("binaries_download_speed", "Speed of downloading a binary", Metric.MetricType.SUMMARY),
    uploadBinarySpeed("binaries_upload_speed", "Speed of uploading a binary", Metric.MetricType.SUMMARY),

    downloadFailuresCount("binaries_download_failures", "Counts the total number of failed binary download operations", Metric.MetricType.COUNTER),
    downloadSuccessesCount("binaries_download_successes", "Counts the total number of successful binary download operations", Metric.MetricType.COUNTER),
    uploadFailuresCount("binaries_upload_failures", "Counts the total number of failed binary upload operations", Metric.MetricType.COUNTER),
    uploadSuccessesCount("binaries_upload_successes", "Counts the total number of successful binary upload operations", Metric.MetricType.COUNTER),

    mpuStatusCount("multipart_upload_status","The number of multipart upload requests categorized by their status", Metric.MetricType.COUNTER),
    mpuBytesCount("multipart_upload_bytes","Count the total bytes uploaded in multipart upload", Metric.MetricType.COUNTER),
    mpuSpeed("multipart_upload_speed", "Speed of multipart upload", Metric.MetricType.SUMMARY),

    internalSaveTempSpeed("binaries_upload_internal_save_temp_speed", "Speed of saving temporary file",
            Metric.MetricType.SUMMARY),
    internalCopyDuration("binaries_upload_internal_copy_duration", "Duration of copy operation",
            Metric.MetricType.SUMMARY),
    internalAsyncCopyDuration("binaries_upload_internal_async_copy_duration", "Duration of async copy operation",
            Metric.MetricType.SUMMARY),

    internalSmallUploadSpeed("binaries_upload_internal_small_stream_speed", "Speed of small streams upload",
            Metric.MetricType.SUMMARY),
    internalUploadSpeed("binaries_upload_internal_stream_speed", "Speed of upload to storage operation",
            Metric.MetricType.SUMMARY),
    /**
     * Two separate zero-length cases: an empty binary written to the file store, and an upload
     * whose content-length header is zero.
     */
    internalUploadEmptyBinary("zero_length_binaries_upload_internal", "Counts the total empty binaries uploads to the file store",
            Metric.MetricType.COUNTER),
    internalUploadContentLengthZero("binaries_upload_internal_zero_content_length_header",
            "Counts the total binaries uploads with content-length header equals to zero", Metric.MetricType.COUNTER),


    /**
     * Retry outcomes: operations that succeeded after a retry versus failures that retrying did
     * not resolve.
     */
    successfulRetry("internal_successful_retries", "Counts how many successful operations achieved after a retry", Metric.MetricType.COUNTER),

    federationRequests("federation_requests", "Counts the total federation requests", Metric.MetricType.COUNTER),

    failureRetry("internal_failure_retries", "Counts the total failures that retry couldn't solved", Metric.MetricType.COUNTER),

    internalMultiRead("multi_read", "Counts cases when the same file was being written to the cache", Metric.MetricType.COUNTER),

    /**
     * Temp-folder usage: two gauges for allocated bytes and the quota, plus a counter for requests
     * rejected when the quota is exceeded.
     */
    tempFolderAllocatedBytes("temp_folder_allocated_bytes", "Current bytes allocated in temporary folder", Metric.MetricType.GAUGE),
    tempFolderQuotaBytes("temp_folder_quota_bytes", "Maximum bytes allowed in temporary folder", Metric.MetricType.GAUGE),
    tempFolderQuotaExceeded("temp_folder_quota_exceeded", "Counts requests rejected due to temp folder quota exceeded", Metric.MetricType.COUNTER)
    ;

    /**
     * Set from the constructor's first argument and used as the metric name in the builder, so
     * changing it renames the exported metric.
     */
    private final String key;
    private final String description;
    private final Metric.MetricType reportType;

    BinaryStoreMetric(String name, String description, Metric.MetricType reportType) {
        this.key = name;
        this.description = description;
        this.reportType = reportType;
    }

    public String getKey() {
        return key;
    }

    public String getDescription() {
        return description;
    }

    public Metric.MetricType getReportType() {
        return reportType;
    }

    /**
     * Returns a partly filled builder with name, description and type; the caller must add a value
     * and labels and then call build. Every constant passes a non-null type, so the equals call
     * cannot fail on null.
     */
    public Metric.MetricBuilder toJfrogMetric() {
        if (reportType.equals(Metric.MetricType.SUMMARY)) {
            throw new IllegalArgumentException("");
        }
        return Metric.builder()
                .name(key)
                .description(description)
                .type(reportType);
    }

}
