package org.jalrenor.storage.binstore.providers;

/**
 * Indicates that the provider is aware of its internal states and can switch between them directly.
 * Implementations of this class expected to be thread-safe.
 *
 */
public interface StateAwareBinaryProvider {

    /**
     * Tries to activate the provider.
     *
     * @return Provider readiness status
     */
    boolean tryToActivate();

    /**
     * @return Provider supports the read operation
     */
    boolean isReadActive();

    /**
     * @return Provider supports the write operation
     */
    boolean isWriteActive();

    /**
     * Terminates the provider task controllers
     */
    void destroy();

}
