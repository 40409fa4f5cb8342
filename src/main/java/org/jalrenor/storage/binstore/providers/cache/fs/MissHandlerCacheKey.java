package org.jalrenor.storage.binstore.providers.cache.fs;

import java.util.Map;
import java.util.Objects;

import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;

/**
 * Key used to identify cache entries of the miss handler. Requests for the same sha1 with and
 * without the local-only header map to different keys.
 */
class MissHandlerCacheKey {

    private final BinaryElementRequest request;
    private final String actualKey;

    MissHandlerCacheKey(BinaryElementRequest request) {
        this.request = request;
        this.actualKey = createActualKey(request);
    }

    private String createActualKey(BinaryElementRequest request) {
        Map<String, String> headers = request.getHeaders();
        // Only the header's presence counts, not its value. A null header map counts as not
        // local-only.
        boolean localOnly = headers != null && headers.containsKey(BinaryElementHeaders.LOCAL_ONLY.getHeaderName());
        // The "true" or "false" prefix keeps the two variants apart, e.g. sha1 "ab12" gives
        // "trueab12" or "falseab12".
        return localOnly + request.getSha1();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MissHandlerCacheKey that = (MissHandlerCacheKey) o;
        // Only the derived key is compared, so requests differing in other headers share one
        // entry.
        return Objects.equals(actualKey, that.actualKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(actualKey);
    }

    public String getSha1() {
        return request.getSha1();
    }

    public BinaryElementRequest getRequest() {
        return request;
    }
}
