package org.jalrenor.storage.binstore.exceptions;

import lombok.Getter;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;

/**
 * Thrown when the same binary was inserted concurrently; the caller may check the binary and retry.
 */
@Getter
public class BinaryStoreInsertRetryException extends BinaryDbException {

    private final transient BinaryElement binaryElement;

    public BinaryStoreInsertRetryException(BinaryElement binaryElement, Throwable cause) {
        super("Binary " + binaryElement.getSha1() + " was inserted concurrently, insert should be retried", cause);
        this.binaryElement = binaryElement;
    }
}
