/*
 * Keeps the modified date of active multipart uploads current, per tenant, by scheduling a
 * one-shot task on BinaryStoreExecutor that runs after heartbeatInterval seconds. The
 * runningTenants map allows at most one pending task per tenant. When it runs, the task touches
 * every upload id the supplier returns and releases the tenant's slot. It then calls start again
 * while uploads remain, which forms a self-rescheduling chain.
 */
package org.jalrenor.storage.mpu;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.binstore.tenants.StorageTenantService;
import org.jalrenor.storage.concurrent.BinaryStoreExecutor;
import org.jalrenor.storage.mpu.service.MultipartUploadDbService;

/**
 * Periodically updates the modified date of the active multipart uploads, with at most one
 * scheduled heartbeat per tenant. The heartbeat reschedules itself while uploads remain active.
 */
@Slf4j
public class MultipartUploadHeartbeat {
    private final BinaryStoreExecutor multipartUploadTaskScheduler;
    private final StorageTenantService storageTenantService;
    private final MultipartUploadDbService multipartUploadDbService;
    /**
     * Interpreted in seconds when scheduling.
     */
    private final int heartbeatInterval;
    /**
     * Only key presence matters; the stored value is always true.
     */
    private final Map<String, Boolean> runningTenants;

    public MultipartUploadHeartbeat(BinaryStoreExecutor multipartUploadTaskScheduler,
                                    StorageTenantService storageTenantService,
                                    MultipartUploadDbService multipartUploadDbService,
                                    int heartbeatInterval) {
        this.multipartUploadTaskScheduler = multipartUploadTaskScheduler;
        this.storageTenantService = storageTenantService;
        this.multipartUploadDbService = multipartUploadDbService;
        this.heartbeatInterval = heartbeatInterval;
        this.runningTenants = new ConcurrentHashMap<>();
    }

    public void start(Supplier<List<String>> activeUploads) {
        String tenantId = storageTenantService.getCurrentTenant();
        // ConcurrentHashMap.putIfAbsent returns null only for the caller that inserts the key. For
        // example, two start calls for tenant A within one interval schedule a single task.
        if (runningTenants.putIfAbsent(tenantId, true) == null) {
            log.debug("Scheduling multipart upload heartbeat for tenant: {}", tenantId);
            multipartUploadTaskScheduler.schedule(() -> {
                try {
                    for (String uploadId : activeUploads.get()) {
                        multipartUploadDbService.updateModifiedDate(uploadId);
                    }
                } finally {
                    // Releasing the slot in finally lets later start calls schedule again even
                    // after an update fails. The exception still propagates, so the reschedule
                    // below is skipped.
                    runningTenants.remove(tenantId);
                }
                // The supplier is queried a second time, so this list may differ from the ids that
                // were just updated.
                if(!activeUploads.get().isEmpty()) {
                    // start reads the tenant again through getCurrentTenant on the executor's
                    // thread, rather than reusing the captured tenantId.
                    this.start(activeUploads);
                }
            }, heartbeatInterval, TimeUnit.SECONDS);
        }
    }
}
