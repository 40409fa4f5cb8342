package org.jalrenor.storage.mpu;

import org.jalrenor.storage.binstore.common.OutputStreamListener;
import org.jalrenor.storage.mpu.entity.MultipartUploadData;

/**
 * The multipart upload operations of a storage provider, as the task manager drives them.
 */
public interface MultipartUploadInternal extends MultipartUpload {

    /**
     * Reads the completed object and computes its checksums and size, reporting progress to the listener.
     */
    MultipartUploadData downloadBinaryAfterMultipartUpload(String uploadId, String path, OutputStreamListener listener);

    /**
     * Moves the completed object from its temp path to its final sha1 key.
     */
    void moveObject(String tempPath, String finalSha1, String originalUploadId, OutputStreamListener listener);

    /**
     * This takes the same temp path that moveObject reads from.
     */
    void cleanupTempPath(String tempPath);

    /**
     * This takes the sha1 that moveObject used as the final key.
     */
    void cleanupFinalPath(String finalSha1);
}
