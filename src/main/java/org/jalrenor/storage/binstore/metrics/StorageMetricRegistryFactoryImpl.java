/*
 * Builds the default registry implementation for each case. The tenant id is not passed to the
 * registry in either overload.
 */
package org.jalrenor.storage.binstore.metrics;

public class StorageMetricRegistryFactoryImpl implements StorageMetricRegistryFactory {

    @Override
    public StorageMetricRegistry createRegistry(String providerId, String providerName, String tenantId) {
        // Only the provider id and name reach the registry; tenantId goes unused.
        return new StorageMetricRegistryImpl(providerId, providerName);
    }

    @Override
    public StorageMetricRegistry createRegistry(String tenantId) {
        // Uses the no-argument constructor, so this registry carries no provider identity.
        return new StorageMetricRegistryImpl();
    }

}
