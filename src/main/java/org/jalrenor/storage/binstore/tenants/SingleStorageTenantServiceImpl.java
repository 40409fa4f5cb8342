/*
 * Serves one fixed tenant for every request: the current tenant and any lookup by name resolve to
 * the same properties object, whose data map is empty, and setting a tenant has no effect. Each
 * reported error sets the optimization flag and queues a text record, and getErrors drains that
 * queue; draining does not clear the flag.
 */
package org.jalrenor.storage.binstore.tenants;

import com.github.benmanes.caffeine.cache.LoadingCache;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jalrenor.storage.binstore.config.model.Config;
import org.jalrenor.storage.binstore.manager.TenantChain;

/**
 * Default implementation of {@link StorageTenantService} with single tenant.
 */
public class SingleStorageTenantServiceImpl implements StorageTenantService {

    public final static String SINGLE_TENANT = "single-tenant";

    /**
     * Built once per instance; getProperty on it returns null for every key because its data map
     * is empty.
     */
    private final StorageTenantProperties properties = createProperties();

    private boolean needOptimization = false;
    private final Queue<String> errors = new ConcurrentLinkedDeque<>();

    @Override
    public String getCurrentTenant() {
        return properties.tenantId();
    }

    @Override
    public void setCurrentTenant(String tenantId) {
        // do nothing
    }

    @Override
    public StorageTenantProperties getByName(String tenant) {
        return properties;
    }

    /**
     * Loading the single tenant's key makes the cache build that tenant's chain now instead of on
     * first use.
     */
    @Override
    public void initialize(LoadingCache<String, TenantChain> tenantChains, Config config) {
        // trigger single tenant chain initialization
        tenantChains.get(properties.tenantId());
    }

    @VisibleForTesting
    public static StorageTenantProperties createProperties() {
        return new StorageTenantProperties(
                SINGLE_TENANT,
                Map.of()
        );
    }

    @Override
    public boolean isNeedOptimization() {
        return needOptimization;
    }

    @Override
    public void setNeedOptimization(boolean needOptimization) {
        this.needOptimization = needOptimization;
    }

    @Override
    public void notifyError(String id, String type, Throwable throwable) {
        setNeedOptimization(true);
        // Record format is "id: <id> type: <type>", followed by a newline and the full stack trace
        // only when a throwable is given.
        StringBuilder errorMessageBuilder = new StringBuilder("id: " + id + " type: " + type);
        if (throwable != null) {
            errorMessageBuilder.append("\n").append(ExceptionUtils.getStackTrace(throwable));
        }
        errors.add(errorMessageBuilder.toString());
    }

    @Override
    public List<String> getErrors() {
        final ArrayList<String> result = Lists.newArrayList();
        // Removes the head until the queue is empty, so each error is returned once; errors added
        // while the loop runs may also be picked up.
        while (!errors.isEmpty()) {
            result.add(errors.remove());
        }
        return result;
    }
}
