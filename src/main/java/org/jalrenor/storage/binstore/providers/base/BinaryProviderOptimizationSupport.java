package org.jalrenor.storage.binstore.providers.base;

/**
 * For providers that support optimization by spotting duplicates.
 *
 */
public interface BinaryProviderOptimizationSupport {

    /**
     * Potentially long running task. Main goal is to move an existing data from one module to one or many other modules
     * based on different criteria such as redundancy and distribution etc.  Storages should enjoy uninterruptable
     * availability while being processed.
     */
    void optimize();
}
