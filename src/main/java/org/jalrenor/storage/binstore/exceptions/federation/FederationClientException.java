package org.jalrenor.storage.binstore.exceptions.federation;

/**
 * Thrown when a federation task cannot be handled by the federated member.
 */
public class FederationClientException extends Exception {

    public FederationClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
