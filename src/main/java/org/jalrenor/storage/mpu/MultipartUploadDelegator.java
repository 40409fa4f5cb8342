/*
 * Routes every multipart upload operation to a MultipartUploadInternal instance kept for the
 * tenant that StorageTenantService reports at call time. Instances are created lazily from the
 * supplied factory the first time a tenant id is looked up, then cached in a Caffeine LoadingCache
 * keyed by tenant id. On shutdown, each cached instance is destroyed while its own tenant is set
 * as current.
 */
package org.jalrenor.storage.mpu;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;

import java.util.Map;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.storage.binstore.tenants.StorageTenantService;
import org.jalrenor.storage.mpu.entity.MultipartUploadTask;
import org.jalrenor.storage.mpu.exceptions.MultipartUploadException;

/**
 * A router for the multipart upload API, delegates the requests to a specific implementation of {@link MultipartUploadInternal}
 * based on the currently running tenant in the current execution context
 */
@Slf4j
public class MultipartUploadDelegator implements MultipartUpload {
    private final StorageTenantService storageTenantService;

    private final LoadingCache<String, MultipartUploadInternal> multipartUploadManagerPerTenant;

    public MultipartUploadDelegator(StorageTenantService storageTenantService, Supplier<MultipartUploadInternal> managerFactoryMethod) {
        this.storageTenantService = storageTenantService;
        // The loader ignores the key, so each distinct tenant id gets its own fresh instance from
        // the supplier on first lookup. No size or expiry bound is configured, so instances stay
        // cached for the delegator's lifetime.
        this.multipartUploadManagerPerTenant = Caffeine.newBuilder().build(tenantId -> managerFactoryMethod.get());
    }


    @Override
    public void onContextDestroyed() {
        // Iterating the asMap view only visits tenants that were already loaded; it never creates
        // managers for tenants that were never used.
        for( Map.Entry<String, MultipartUploadInternal> entry : multipartUploadManagerPerTenant.asMap().entrySet()) {
            try {
                log.debug("Starting destroy for tenant: {}", entry.getKey());
                storageTenantService.setCurrentTenant(entry.getKey());
                entry.getValue().onContextDestroyed();
            } finally {
                // Clearing the tenant in finally keeps a failed destroy from leaving that tenant
                // set as current, but the exception still ends the loop, so later tenants are not
                // destroyed.
                storageTenantService.setCurrentTenant(null);
            }
        }
    }

    @Override
    public boolean isMultipartUploadSupported() {
        // Each public operation resolves the manager at call time and forwards its arguments
        // unchanged, so the same delegator serves whichever tenant is current on the calling
        // thread.
        return getTenantMultipartUploadManager().isMultipartUploadSupported();
    }

    @Override
    public Pair<MultipartUploadTask, String> getMultipartUploadStatus(String uploadId) throws MultipartUploadException {
        return getTenantMultipartUploadManager().getMultipartUploadStatus(uploadId);
    }

    @Override
    public MultipartUploadInitiateResponse initiateMultipartUpload(String repoKey, int partSizeMB) throws MultipartUploadException {
        return getTenantMultipartUploadManager().initiateMultipartUpload(repoKey, partSizeMB);
    }

    @Override
    public String generateUploadUrl(String path, MultipartUploadParameters parameters) throws MultipartUploadException {
        return getTenantMultipartUploadManager().generateUploadUrl(path, parameters);
    }

    @Override
    public Map<Integer, String> generateUploadUrls(int fromPartNumber, int toPartNumber, String path, MultipartUploadParameters uploadParameters) throws MultipartUploadException {
        return getTenantMultipartUploadManager().generateUploadUrls(fromPartNumber, toPartNumber, path, uploadParameters);
    }

    @Override
    public void completeMultipartUpload(String uploadId, String path, String sha1) throws MultipartUploadException {
        getTenantMultipartUploadManager().completeMultipartUpload(uploadId, path, sha1);
    }

    @Override
    public void abortMultipartUpload(String uploadId, String path) throws MultipartUploadException {
        getTenantMultipartUploadManager().abortMultipartUpload(uploadId, path);
    }

    @Override
    public void cleanupMultipartUploads() throws MultipartUploadException {
        getTenantMultipartUploadManager().cleanupMultipartUploads();
    }

    /**
     * MultipartUploadException must be unchecked, since this method declares no throws clause.
     */
    private MultipartUploadInternal getTenantMultipartUploadManager() {
        String currentTenant;
        try {
            currentTenant = storageTenantService.getCurrentTenant();
        } catch (Exception e) {
            // Any failure reading the tenant becomes this single exception, and the original cause
            // is not attached.
            throw new MultipartUploadException("Missing tenant");
        }
        return multipartUploadManagerPerTenant.get(currentTenant);
    }
}
