package org.jalrenor.storage.binstore.quota;

import java.util.EnumMap;
import java.util.Map;

import lombok.experimental.UtilityClass;

import org.jalrenor.storage.binstore.providers.StorageUnit;

/**
 * Generates summary reports of temporary file allocations in a human-readable format.
 */
@UtilityClass
final class TempFolderSpaceMonitorSummaryPrinter {

    /**
     * Generates a nicely formatted summary of temporary file allocations grouped by BinaryStoreTempFolderType.
     *
     * @param allocations The file allocations to summarize
     * @return A formatted string summary showing counts and total sizes by BinaryStoreTempFolderType
     */
    static String printFolderSpaceMonitorSummary(Map<Integer, TempFolderQuotaTracker.FileAllocation> allocations) {
        // Group files by temp folder type and calculate statistics
        Map<BinaryStoreTempFolderType, TempIdStats> statsByTempId = new EnumMap<>(BinaryStoreTempFolderType.class);
        long totalSize = 0;
        for (TempFolderQuotaTracker.FileAllocation allocation : allocations.values()) {
            // EnumMap rejects null keys, so an allocation whose temp() is null throws
            // NullPointerException. Only types with at least one allocation get a row.
            TempIdStats stats = statsByTempId.computeIfAbsent(allocation.temp(), k -> new TempIdStats());
            long bytes = allocation.getBytes();

            stats.fileCount++;
            stats.totalBytes += bytes;
            totalSize += bytes;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("\n=== Temp Folder Quota Cache Summary ===\n");
        sb.append(String.format("%-30s | %-15s | %-15s%n", "Temp ID", "Number of Files", "Size of Files"));
        // The dash runs match the column widths of 30, 15 and 15, so "-+-" lines up under " | ".
        sb.append(String.format("%-30s-+-%-15s-+-%-15s%n", "-".repeat(30), "-".repeat(15), "-".repeat(15)));

        // EnumMap iterates in the enum's declaration order, so rows follow that order rather than
        // the order of the allocations.
        for (Map.Entry<BinaryStoreTempFolderType, TempIdStats> entry : statsByTempId.entrySet()) {
            String temp = entry.getKey().name();
            TempIdStats stats = entry.getValue();

            sb.append(String.format("%-30s | %-15d | %-15s%n",
                    truncate(temp, 30),
                    stats.fileCount,
                    StorageUnit.toReadableString(stats.totalBytes)));
        }

        sb.append(String.format("%-30s-+-%-15s-+-%-15s%n", "-".repeat(30), "-".repeat(15), "-".repeat(15)));
        // The count column is blank here. With no allocations the table still prints, with a total
        // of zero bytes.
        sb.append(String.format("%-30s | %-15s | %-15s%n",
                "TOTAL",
                "",
                StorageUnit.toReadableString(totalSize)));

        sb.append("=====================================\n");

        return sb.toString();
    }


    /**
     * Truncates a string to the specified maximum length, adding "..." if truncated.
     */
    private static String truncate(String str, int maxLength) {
        if (str.length() <= maxLength) {
            return str;
        }
        // Keeps the result exactly maxLength long: a 35-character name becomes its first 27
        // characters plus "..." for 30. maxLength must be at least 3.
        return str.substring(0, maxLength - 3) + "...";
    }

    private static class TempIdStats {
        int fileCount = 0;
        long totalBytes = 0;
    }
}
