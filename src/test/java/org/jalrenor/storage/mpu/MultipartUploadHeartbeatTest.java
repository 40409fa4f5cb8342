package org.jalrenor.storage.mpu;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.opentracing.noop.NoopTracerFactory;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

import org.jalrenor.storage.DbType;
import org.jalrenor.storage.DerbyTestDb;
import org.jalrenor.storage.JdbcHelper;
import org.jalrenor.storage.binstore.concurrent.BinaryStoreExecutorFactoryImpl;
import org.jalrenor.storage.binstore.metrics.ThreadPoolMetricsCollector;
import org.jalrenor.storage.binstore.tenants.SingleStorageTenantServiceImpl;
import org.jalrenor.storage.concurrent.BinaryStoreExecutor;
import org.jalrenor.storage.mpu.db.dao.MultipartUploadsDao;
import org.jalrenor.storage.mpu.db.service.MultipartUploadDbServiceImpl;
import org.jalrenor.storage.opentracing.legacy.BinaryStoreLegacyTracer;
import org.junit.jupiter.api.Test;

class MultipartUploadHeartbeatTest {

    /**
     * The first run only sees an upload with no record. The second start must still schedule a run
     * that refreshes u1.
     */
    @Test
    void aHeartbeatThatFailedLetsTheNextStartScheduleAgain() throws Exception {
        JdbcHelper jdbcHelper = DerbyTestDb.createJdbcHelper();
        MultipartUploadDbServiceImpl db = new MultipartUploadDbServiceImpl(new MultipartUploadsDao(jdbcHelper, DbType.DERBY));
        BinaryStoreExecutor scheduler = new BinaryStoreExecutorFactoryImpl(new ThreadPoolMetricsCollector(),
                new BinaryStoreLegacyTracer(NoopTracerFactory.create())).newScheduledExecutorService(1, false, "heartbeat-%s");
        MultipartUploadHeartbeat heartbeat = new MultipartUploadHeartbeat(scheduler, new SingleStorageTenantServiceImpl(), db, 0);
        db.addMultipartUpload("u1", "/tmp/u1");
        // Zeroes modified_date so that any update made by a heartbeat shows as a value above 0.
        jdbcHelper.executeUpdate("UPDATE storage_multipart_uploads SET modified_date = 0");
        // Each run takes the active uploads once, so it finds none left after its updates
        Queue<String> active = new ConcurrentLinkedQueue<>(List.of("deleted-upload"));
        Supplier<List<String>> takeActive = () -> {
            List<String> ids = List.copyOf(active);
            active.clear();
            return ids;
        };

        heartbeat.start(takeActive);
        // With one scheduler thread, this empty task completes only after any run queued before
        // it.
        scheduler.submit(() -> { }).get(5, SECONDS);
        // u1 becomes active only after the first run has taken the list, so only the second start
        // can refresh it.
        active.add("u1");
        heartbeat.start(takeActive);
        scheduler.submit(() -> { }).get(5, SECONDS);
        scheduler.shutdownNow();
        assertTrue(db.getByUploadId("u1").getModifiedDate() > 0);
    }
}
