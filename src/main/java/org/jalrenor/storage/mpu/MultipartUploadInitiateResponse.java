package org.jalrenor.storage.mpu;

/**
 * The answer to an initiated multipart upload: its id and the temp path its parts go to.
 */
public record MultipartUploadInitiateResponse(String uploadId, String path) {
}
