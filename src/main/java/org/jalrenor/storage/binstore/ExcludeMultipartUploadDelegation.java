package org.jalrenor.storage.binstore;

import java.io.InputStream;

/**
 * A utility for any object storage provider that needs to complete a multipart upload internally and generate a
 * checksum input stream.
 */
public interface ExcludeMultipartUploadDelegation {

    /**
     * Completes a multipart upload by sending a complete request
     * <p>
     * Returns input stream for generating the checksums.
     *
     * @param objectKey Object key to be uploaded
     * @param uploadId Upload ID of this upload
     * @param contentType Type of content being uploaded
     * @return A checksum input stream
     */
    InputStream completeMultipartUpload(String objectKey, String uploadId, String contentType);
}
