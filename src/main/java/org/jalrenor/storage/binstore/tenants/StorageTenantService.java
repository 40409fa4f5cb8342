package org.jalrenor.storage.binstore.tenants;

import com.github.benmanes.caffeine.cache.LoadingCache;

import java.util.List;

import org.jalrenor.storage.binstore.config.model.Config;
import org.jalrenor.storage.binstore.manager.TenantChain;

/**
 * Service interface for multi-tenancy support in binary storage.
 * <p>
 * Provides tenant management, error tracking, and optimization triggers for storage operations.
 */
public interface StorageTenantService {

    /**
     * Returns the tenant from the current request context.
     *
     * @return the tenant ID for the current request
     */
    String getCurrentTenant();

    /**
     * Sets the tenant for the current request context.
     *
     * @param tenantId the tenant identifier
     */
    void setCurrentTenant(String tenantId);

    /**
     * Retrieves tenant properties by tenant ID.
     *
     * @param tenant the tenant identifier
     * @return tenant properties
     */
    StorageTenantProperties getByName(String tenant);

    /**
     * Initializes the service with a loading cache for tenant chains.
     *
     * @param tenantChains cache of tenant chains
     * @param config binary store configuration
     */
    void initialize(LoadingCache<String, TenantChain> tenantChains, Config config);

    /**
     * Checks if storage optimization is needed.
     *
     * @return true if optimization is recommended
     */
    boolean isNeedOptimization();

    /**
     * Sets the optimization flag.
     *
     * @param needOptimization true to indicate optimization is needed
     */
    void setNeedOptimization(boolean needOptimization);

    /**
     * Records an error for the given resource.
     *
     * @param id resource identifier
     * @param type error type or category
     * @param throwable the exception that occurred, or null
     */
    void notifyError(String id, String type, Throwable throwable);

    /**
     * Retrieves and clears all recorded error messages for reporting.
     *
     * @return list of error messages since last call
     */
    List<String> getErrors();
}
