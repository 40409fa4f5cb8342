package org.jalrenor.storage.binstore.exceptions;

import org.jalrenor.storage.StorageException;

/**
 * Thrown when a requested binary is not found in the provider chain.
 */
public class BinaryNotFoundException extends StorageException {

    public BinaryNotFoundException(String message) {
        super(message);
    }
}
