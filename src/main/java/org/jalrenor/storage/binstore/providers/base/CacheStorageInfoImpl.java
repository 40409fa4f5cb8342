/*
 * Adds cache space figures and an oldest-binary age to the general storage figures. It defines
 * value equality and hashing over both the inherited and the added fields.
 */
package org.jalrenor.storage.binstore.providers.base;

import java.util.Objects;

import lombok.Getter;

import org.jalrenor.storage.binstore.common.StorageInfoImpl;

@Getter
public class CacheStorageInfoImpl extends StorageInfoImpl {

    private final long freeCacheSpace;
    private final long usedCacheSpace;
    private final long maxCacheSpace;
    private final long oldestBinaryAge;

    public CacheStorageInfoImpl(long totalSpace, long usedSpace, long freeSpace, long usageSpaceInPercent, long freeSpaceInPercent,
            long freeCacheSpace, long usedCacheSpace, long maxCacheSpace, long oldestBinaryAge) {
        super(totalSpace, usedSpace, freeSpace, usageSpaceInPercent, freeSpaceInPercent);
        this.freeCacheSpace = freeCacheSpace;
        this.usedCacheSpace = usedCacheSpace;
        this.maxCacheSpace = maxCacheSpace;
        this.oldestBinaryAge = oldestBinaryAge;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // This uses instanceof rather than an exact class check, so a subclass instance passes
        // here if its fields match.
        if (!(o instanceof CacheStorageInfoImpl)) return false;
        // The inherited space figures must match before the cache fields are compared.
        if (!super.equals(o)) return false;
        CacheStorageInfoImpl that = (CacheStorageInfoImpl) o;
        return getFreeCacheSpace() == that.getFreeCacheSpace() &&
                usedCacheSpace == that.usedCacheSpace &&
                getMaxCacheSpace() == that.getMaxCacheSpace() &&
                getOldestBinaryAge() == that.getOldestBinaryAge();
    }

    @Override
    public int hashCode() {
        // The parent's hash is folded in, so objects that are equal, and therefore match on
        // inherited fields too, hash alike.
        return Objects.hash(super.hashCode(), getFreeCacheSpace(), usedCacheSpace, getMaxCacheSpace(), getOldestBinaryAge());
    }
}
