package org.jalrenor.storage.binstore;

/**
 * Optimizer module for reorganizing and optimizing the storage binaries
 */
public interface BinariesOptimizer {

    /**
     * Performs each time the binaries sync job is launched.
     * Synchronize all local files and let the provider ask the different cluster nodes
     * which keys from the local storage chain is not necessary anymore and can be deleted.
     */
    void tryToOptimize();
}
