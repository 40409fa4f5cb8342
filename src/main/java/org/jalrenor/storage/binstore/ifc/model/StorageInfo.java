package org.jalrenor.storage.binstore.ifc.model;

/**
 * The space of a storage: total, used and free, in bytes and percent.
 */
public interface StorageInfo {

    long getTotalSpace();

    long getUsedSpace();

    long getFreeSpace();

    long getUsageSpaceInPercent();

    long getFreeSpaceInPercent();
}
