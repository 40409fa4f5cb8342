package org.jalrenor.storage.binstore.quota;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class TempFolderSpaceMonitorSummaryPrinterTest {

    @Test
    void summarisesFileCountAndSizePerTempFolder() {
        String summary = TempFolderSpaceMonitorSummaryPrinter.printFolderSpaceMonitorSummary(Map.of(
                1, new TempFolderQuotaTracker.FileAllocation(BinaryStoreTempFolderType.CACHE_FS, 1024),
                2, new TempFolderQuotaTracker.FileAllocation(BinaryStoreTempFolderType.CACHE_FS, 512)));

        assertTrue(summary.matches("(?s).*\\nCACHE_FS +\\| 2 +\\| 1\\.5 KB +\\n.*"), summary);
        assertTrue(summary.matches("(?s).*\\nTOTAL +\\| +\\| 1\\.5 KB +\\n.*"), summary);
    }
}
