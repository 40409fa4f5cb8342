/*
 * Pairs each request header the providers read with its HTTP header name, which getHeaderName
 * returns.
 */
package org.jalrenor.storage.binstore.ifc.model;

/**
 * Headers of binary requests that the providers read.
 */
public enum BinaryElementHeaders {
    USERNAME("X-Jfrog-Username"),
    CHECKSUM_SHA1("X-Checksum-Sha1"),
    ACTUAL_LENGTH("X-Actual-Length"),
    REPOSITORY_KEY("X-Jfrog-Repository-Key"),
    STORAGE_CONTENT_LENGTH("X-Storage-Content-Length"),
    STORAGE_DISABLE_RANGE_SUPPORT("X-Storage-Disable-Range-Support"),
    LOCAL_ONLY("X-Jfrog-Local-Only"),
    SKIP_BLOBS("X-Jfrog-Skip-Blobs"),
    SKIP_BLOBS_NEWER_THAN("X-Jfrog-Skip-Blobs-Newer-Than");

    private final String headerName;

    BinaryElementHeaders(String headerName) {
        this.headerName = headerName;
    }

    /**
     * Returns the header name exactly as written in requests; for example, CHECKSUM_SHA1 gives
     * X-Checksum-Sha1 and LOCAL_ONLY gives X-Jfrog-Local-Only.
     */
    public String getHeaderName() {
        return headerName;
    }
}
