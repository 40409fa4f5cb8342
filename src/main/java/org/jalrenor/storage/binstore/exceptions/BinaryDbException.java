package org.jalrenor.storage.binstore.exceptions;

import org.jalrenor.storage.StorageException;

/**
 * Thrown when an operation on the binaries records in the database fails.
 */
public class BinaryDbException extends StorageException {

    public BinaryDbException(String message) {
        super(message);
    }

    public BinaryDbException(String message, Throwable cause) {
        super(message, cause);
    }
}
