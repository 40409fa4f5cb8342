package org.jalrenor.storage.binstore.exceptions;

import org.jalrenor.storage.StorageException;

/**
 * Thrown by a provider when the response to the client is already prepared (e.g. a redirect) and no stream follows.
 */
public class ResponseReadyException extends StorageException {

    public ResponseReadyException(String message) {
        super(message);
    }
}
