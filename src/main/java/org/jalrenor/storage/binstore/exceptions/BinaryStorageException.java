package org.jalrenor.storage.binstore.exceptions;

import lombok.Getter;
import org.jalrenor.storage.StorageException;

/**
 * Thrown when the storage of a binary fails; carries the HTTP-like status of the failure.
 */
@Getter
public class BinaryStorageException extends StorageException {

    private final int statusCode;

    public BinaryStorageException(String message, Throwable cause) {
        this(message, cause, 500);
    }

    public BinaryStorageException(String message, Throwable cause, int statusCode) {
        super(message, cause);
        this.statusCode = statusCode;
    }
}
