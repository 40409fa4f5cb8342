/*
 * Pairs a cache entry with its tenant and orders the pairs oldest access first for
 * MultiTenantCacheManager's queue.
 */
package org.jalrenor.storage.binstore.providers.cachefs;

public record TenantLruEntry(String tenant, LruEntry lruEntry) implements Comparable<TenantLruEntry> {
    @Override
    public int compareTo(TenantLruEntry o) {
        int byAccess = Long.compare(lruEntry.getLastAccess().get(), o.lruEntry.getLastAccess().get());
        // Ties break on tenant/sha1, so distinct files with equal access times both stay in a
        // TreeSet.
        return byAccess != 0 ? byAccess : (tenant + "/" + lruEntry.getSha1()).compareTo(o.tenant + "/" + o.lruEntry.getSha1());
    }
}
