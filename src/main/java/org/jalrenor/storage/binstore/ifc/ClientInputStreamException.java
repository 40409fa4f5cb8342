package org.jalrenor.storage.binstore.ifc;

import java.io.IOException;

/**
 * Thrown when reading the client's input stream fails during an upload.
 */
public class ClientInputStreamException extends IOException {

    public ClientInputStreamException(String message, Throwable cause) {
        super(message, cause);
    }
}
