/*
 * Declares the operations a storage backend offers for sending one binary in separately uploaded
 * parts. All but the support check and the context teardown declare MultipartUploadException,
 * which is unchecked, so callers need no try block to compile.
 */
package org.jalrenor.storage.mpu;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.storage.mpu.entity.MultipartUploadTask;
import org.jalrenor.storage.mpu.exceptions.MultipartUploadException;

import java.util.Map;

/**
 * The multipart upload API: initiate, upload parts to their URLs, complete or abort, follow the status, clean up.
 */
public interface MultipartUpload {

    void onContextDestroyed();

    /**
     * Callers can ask this first, because the implementation without support answers false here
     * and throws from each state-changing operation.
     */
    boolean isMultipartUploadSupported();

    Pair<MultipartUploadTask, String> getMultipartUploadStatus(String uploadId) throws MultipartUploadException;

    MultipartUploadInitiateResponse initiateMultipartUpload(String repoKey, int partSizeMB) throws MultipartUploadException;

    String generateUploadUrl(String path, MultipartUploadParameters parameters) throws MultipartUploadException;

    /**
     * Returns one URL per part number in the requested range, keyed by that number.
     */
    Map<Integer, String> generateUploadUrls(int fromPartNumber, int toPartNumber, String path,
            MultipartUploadParameters uploadParameters) throws MultipartUploadException;

    void completeMultipartUpload(String uploadId, String path, String sha1) throws MultipartUploadException;

    void abortMultipartUpload(String uploadId, String path) throws MultipartUploadException;

    void cleanupMultipartUploads() throws MultipartUploadException;
}
