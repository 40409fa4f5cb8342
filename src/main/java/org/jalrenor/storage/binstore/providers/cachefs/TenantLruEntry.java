package org.jalrenor.storage.binstore.providers.cachefs;

public record TenantLruEntry(String tenant, LruEntry lruEntry) implements Comparable<TenantLruEntry> {
    @Override
    public int compareTo(TenantLruEntry o) {
        return Long.compare(lruEntry.getLastAccess().get(), o.lruEntry.getLastAccess().get());
    }
}
