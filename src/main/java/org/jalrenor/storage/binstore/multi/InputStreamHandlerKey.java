/*
 * Wraps a binary element request as a hash key whose identity is the local-only flag joined with
 * the request's SHA1. Two requests with the same SHA1 match only when both carry, or both lack,
 * the local-only header.
 */
package org.jalrenor.storage.binstore.multi;

import java.util.Map;
import java.util.Objects;

import lombok.Getter;

import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;

/**
 * Key for input stream handler, combining the local-only flag and the SHA1 of the request.
 *
 */
public class InputStreamHandlerKey {

    @Getter
    private final BinaryElementRequest request;
    private final String actualKey;

    public InputStreamHandlerKey(BinaryElementRequest request) {
        this.request = request;
        this.actualKey = createActualKey(request);
    }

    /**
     * @param request Request for BinaryElement
     *
     * @return Combination of boolean and SHA1 string as key
     */
    private String createActualKey(BinaryElementRequest request) {
        Map<String, String> headers = request.getHeaders();
        boolean localOnly = headers != null && headers.containsKey(BinaryElementHeaders.LOCAL_ONLY.getHeaderName());
        // Joins the boolean's text to the SHA1, so a local-only request for abc gives trueabc. A
        // null headers map counts as not local-only.
        return localOnly + request.getSha1();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        InputStreamHandlerKey that = (InputStreamHandlerKey) o;
        // Only this combined string counts, so any other difference between the requests is
        // ignored.
        return Objects.equals(actualKey, that.actualKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(actualKey);
    }

    public String getSha1() {
        return request.getSha1();
    }

    @Override
    public String toString() {
        // This leaves out the local-only flag, so two unequal keys can print the same text.
        return request.getSha1();
    }
}
