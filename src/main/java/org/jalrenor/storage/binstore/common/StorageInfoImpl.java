/*
 * Immutable snapshot of a file system's space figures, built from any directory on it by
 * createFrom.
 */
package org.jalrenor.storage.binstore.common;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import org.jalrenor.storage.binstore.ifc.model.StorageInfo;

import java.io.File;

@Getter
@ToString
@EqualsAndHashCode
@AllArgsConstructor
public class StorageInfoImpl implements StorageInfo {

    private final long totalSpace;
    private final long usedSpace;
    private final long freeSpace;
    private final long usageSpaceInPercent;
    private final long freeSpaceInPercent;

    /**
     * @return the space of the file system that holds the given directory
     */
    public static StorageInfoImpl createFrom(File dir) {
        long total = dir.getTotalSpace();
        // Usable space counts as free, so used also holds space this JVM cannot write.
        long free = dir.getUsableSpace();
        long used = total - free;
        // Integer division floors the figures: total 1000 and free 333 give used 667, 66 percent
        // used and 34 free; a total of 0 gives 0 and 0.
        long usedPercent = total == 0 ? 0 : used * 100 / total;
        return new StorageInfoImpl(total, used, free, usedPercent, total == 0 ? 0 : 100 - usedPercent);
    }
}
