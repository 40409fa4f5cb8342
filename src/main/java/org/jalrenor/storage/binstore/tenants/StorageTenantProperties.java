package org.jalrenor.storage.binstore.tenants;

import java.util.Map;

/**
 * Configuration properties for a single storage tenant.
 *
 * @param tenantId the unique identifier for the tenant
 * @param data map of provider-specific properties, keys are prefixed with provider ID (e.g. "aws-s3.bucketName")
 */
public record StorageTenantProperties(
        String tenantId,
        Map<String, String> data
) {

    /**
     * Retrieves a property value for a specific provider.
     *
     * @param providerId the provider identifier (e.g. "aws-s3")
     * @param name the property name (e.g. "bucketName")
     * @return the property value, or null if not found
     */
    public String getProperty(String providerId, String name) {
        // Example: provider "aws-s3" and name "bucketName" look up key "aws-s3.bucketName". A
        // missing key gives null.
        return data.get(providerId + "." + name);
    }
}
