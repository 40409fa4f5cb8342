/*
 * Formats a byte count as a readable size, dividing by 1024 per unit up to PB.
 */
package org.jalrenor.storage.binstore.providers;

import java.util.Locale;

public interface StorageUnit {
    static String toReadableString(long currentSize) {
        String[] units = {"bytes", "KB", "MB", "GB", "TB", "PB"};
        double size = currentSize;
        int unit = 0;
        while (Math.abs(size) >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        // Values under 1024 print exactly, e.g. 500 bytes; 1536 becomes 1.5 KB.
        return unit == 0 ? currentSize + " bytes" : String.format(Locale.ROOT, "%.1f %s", size, units[unit]);
    }
}
