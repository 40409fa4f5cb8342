package org.jalrenor.storage.binstore.utils;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistryImpl;
import org.jalrenor.storage.binstore.quota.TempFolderQuotaService;
import org.jalrenor.storage.binstore.quota.TempFolderQuotaTracker;

/**
 * Names of temp files, and the process-wide tracker of the space temp files take.
 */
@UtilityClass
public class TmpFileHelper {

    private static final int MAX_PART_LENGTH = 64;

    // Unlimited (max quota 0) until the binary service sets the configured one
    private static volatile TempFolderQuotaService quotaTracker = new TempFolderQuotaTracker(0, 0, new StorageMetricRegistryImpl());

    /**
     * @return a file-name-safe suffix naming the trace and the repository a temp file is written for:
     * "_traceId_repoKey", blank parts left out, characters other than letters, digits, '-' and '_' replaced by '_',
     * each part cut at 64 characters; empty when both are blank
     */
    @Nonnull
    public static String buildSuffix(@Nullable String traceId, @Nullable String repoKey) {
        return safePart(traceId) + safePart(repoKey);
    }

    private static String safePart(@Nullable String part) {
        if (StringUtils.isBlank(part)) {
            return "";
        }
        return "_" + StringUtils.left(part.trim(), MAX_PART_LENGTH).replaceAll("[^A-Za-z0-9_-]", "_");
    }

    @Nonnull
    public static TempFolderQuotaService getQuotaTracker() {
        return quotaTracker;
    }

    public static void setQuotaTracker(@Nonnull TempFolderQuotaService tracker) {
        quotaTracker = tracker;
    }
}
