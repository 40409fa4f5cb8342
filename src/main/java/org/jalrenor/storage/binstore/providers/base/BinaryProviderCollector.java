package org.jalrenor.storage.binstore.providers.base;

/**
 * A functional interface for collecting binary provider.
 *
 */
public interface BinaryProviderCollector {

    /**
     * Returns nothing, so any result must be kept by the implementation.
     */
    void collect(BinaryProviderBase binaryProviderBase);
}
