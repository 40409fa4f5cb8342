package org.jalrenor.storage.binstore.providers.base;

import jakarta.annotation.Nullable;

import java.io.ObjectOutputStream;
import java.util.Map;

import lombok.NonNull;

import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;

/**
 * Optional capability for file binary providers to collect binary artifacts that already exist in
 * storage and stream them back to callers.
 */
public interface BinaryProviderFileCollectionSupport {

    /**
     * @param repoKey repository id the collection is running for(can be null if not specified)
     * @param requestHeaders client request headers
     * @param out stream for the collected {@link org.jalrenor.storage.binstore.ifc.model.BinaryElement}s
     */
    void collectFiles(@Nullable String repoKey, @Nullable Map<String, String> requestHeaders, ObjectOutputStream out);

    /**
     * @return How many blob entries to skip before actually collecting files. Default is 0.
     */
    default int getSkipBlobsCount(@Nullable Map<String, String> requestHeaders) {
        // The value comes from the SKIP_BLOBS header, with the same fallbacks as
        // getNonNegativeEntryValue.
        return getNonNegativeEntryValue(requestHeaders, BinaryElementHeaders.SKIP_BLOBS.getHeaderName());
    }

    /**
     * @return timestamp in seconds: skip blobs that are newer than the specified value. 0 by default.
     */
    default int getSkipBlobsNewerThan(@Nullable Map<String, String> requestHeaders) {
        return getNonNegativeEntryValue(requestHeaders, BinaryElementHeaders.SKIP_BLOBS_NEWER_THAN.getHeaderName());
    }

    /**
     * Returns 0 for a null map, a missing key or a non-numeric value, and clamps negatives to 0.
     */
    private int getNonNegativeEntryValue(@Nullable Map<String, String> requestHeaders, @NonNull String key) {
        int res = 0;
        if (requestHeaders != null) {
            try {
                // E.g. "-5" gives 0, "abc" gives 0 through the catch, and "3000000000" overflows
                // int and also gives 0.
                res = Math.max(0, Integer.parseInt(requestHeaders.getOrDefault(key, "0")));
            } catch (NumberFormatException nfe) {
                // ignore, use default value
            }
        }
        return res;
    }

}
