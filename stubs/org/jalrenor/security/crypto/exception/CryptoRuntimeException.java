// Stand-in for the maker's security library (org.jalrenor.security.crypto), written for this project.
package org.jalrenor.security.crypto.exception;

public class CryptoRuntimeException extends RuntimeException {

    public CryptoRuntimeException(String message) {
        super(message);
    }

    public CryptoRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
