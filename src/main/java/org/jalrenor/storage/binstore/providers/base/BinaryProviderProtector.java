package org.jalrenor.storage.binstore.providers.base;

/**
 * Ensures trusted context use to prevent malicious intent.
 *
 */
public interface BinaryProviderProtector {

    /**
     * Returns nothing, so a refusal can only surface as an exception.
     */
    void assertPermitted(String auth);
}
