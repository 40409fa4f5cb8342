package org.jalrenor.storage.mpu.exceptions;

import lombok.Getter;

/**
 * Thrown when a multipart upload operation fails; the status code tells whether a retry may help (5xx).
 */
@Getter
public class MultipartUploadException extends RuntimeException {

    private final int statusCode;

    public MultipartUploadException(String message) {
        this(message, 400);
    }

    public MultipartUploadException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }
}
