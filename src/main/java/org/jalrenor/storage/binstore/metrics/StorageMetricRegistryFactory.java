/*
 * Creates metric registries, either for one provider or for a tenant as a whole.
 */
package org.jalrenor.storage.binstore.metrics;

public interface StorageMetricRegistryFactory {

    StorageMetricRegistry createRegistry(String providerId, String providerName, String tenantId);
    StorageMetricRegistry createRegistry(String tenantId);

}
