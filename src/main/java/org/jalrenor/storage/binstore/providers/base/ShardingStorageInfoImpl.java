/*
 * Adds a single long, maxFreeShard, to the general storage figures and exposes it through a
 * generated getter.
 */
package org.jalrenor.storage.binstore.providers.base;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.jalrenor.storage.binstore.common.StorageInfoImpl;

/**
 * With callSuper false, the generated equals and hashCode use only maxFreeShard. Objects whose
 * inherited space figures differ therefore still compare equal.
 */
@Getter
@EqualsAndHashCode(callSuper = false)
public class ShardingStorageInfoImpl extends StorageInfoImpl {
    private final long maxFreeShard;

    public ShardingStorageInfoImpl(long totalSpace, long usedSpace, long freeSpace, long usageSpaceInPercent, long freeSpaceInPercent,
            long maxFreeShard) {
        super(totalSpace, usedSpace, freeSpace, usageSpaceInPercent, freeSpaceInPercent);
        this.maxFreeShard = maxFreeShard;
    }
}
