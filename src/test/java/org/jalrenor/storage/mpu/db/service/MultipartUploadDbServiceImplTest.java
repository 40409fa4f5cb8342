package org.jalrenor.storage.mpu.db.service;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.jalrenor.storage.DbType;
import org.jalrenor.storage.DerbyTestDb;
import org.jalrenor.storage.JdbcHelper;
import org.jalrenor.storage.mpu.db.dao.MultipartUploadsDao;
import org.jalrenor.storage.mpu.entity.MultipartUploadData;
import org.jalrenor.storage.mpu.entity.MultipartUploadEntity;
import org.jalrenor.storage.mpu.entity.MultipartUploadStatus;
import org.jalrenor.storage.mpu.exceptions.MultipartUploadException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs against a Derby test database. byCreatedDateAndDeleteByDate expects exactly two records, so
 * it needs a table without rows from other tests.
 */
class MultipartUploadDbServiceImplTest {

    private JdbcHelper jdbcHelper;
    private MultipartUploadDbServiceImpl service;

    @BeforeEach
    void setUp() throws SQLException {
        jdbcHelper = DerbyTestDb.createJdbcHelper();
        service = new MultipartUploadDbServiceImpl(new MultipartUploadsDao(jdbcHelper, DbType.DERBY));
    }

    @Test
    void statusAndDataUpdatesKeepDataAsJson() throws SQLException {
        service.addMultipartUpload("u1", "/tmp/u1");
        MultipartUploadEntity added = service.getByUploadId("u1");
        assertEquals("/tmp/u1", added.getTempPath());
        // A new upload starts in the Parts status with no data.
        assertEquals(MultipartUploadStatus.Parts.getDisplayName(), added.getStatus());
        assertNull(added.getData());

        service.updateStatus("u1", MultipartUploadStatus.Queued);
        // The status is stored as its display name, here "QUEUED".
        assertEquals("QUEUED", service.getByUploadId("u1").getStatus());

        MultipartUploadData data = MultipartUploadData.builder().sha1("a".repeat(40)).size(5).progress(50).build();
        service.updateData("u1", data);
        assertEquals(data, service.getByUploadId("u1").getData());
        // The data is stored as JSON text in the data column.
        try (ResultSet rs = jdbcHelper.executeSelect("SELECT data FROM storage_multipart_uploads WHERE upload_id = ?", "u1")) {
            assertTrue(rs.next());
            assertTrue(rs.getString(1).contains("\"progress\":50"), rs.getString(1));
        }

        data.setProgress(100);
        service.updateStatusAndData("u1", MultipartUploadStatus.Finished, data);
        MultipartUploadEntity finished = service.getByUploadId("u1");
        assertEquals("FINISHED", finished.getStatus());
        assertEquals(100, finished.getData().getProgress());
        assertEquals(1, service.getAllByStatus(MultipartUploadStatus.Finished).size());
        service.updateModifiedDate("u1");
        // The clock may not advance between the two reads, so equal dates are accepted.
        assertTrue(service.getByUploadId("u1").getModifiedDate() >= finished.getModifiedDate());
    }

    @Test
    void unknownUploadIdFails() {
        // Unknown ids throw, both on read and on update.
        assertThrows(MultipartUploadException.class, () -> service.getByUploadId("nope"));
        assertThrows(MultipartUploadException.class, () -> service.updateStatus("nope", MultipartUploadStatus.Queued));
        assertThrows(MultipartUploadException.class, () -> service.updateData("nope", new MultipartUploadData()));
    }

    @Test
    void byCreatedDateAndDeleteByDate() {
        service.addMultipartUpload("u1", "/tmp/u1");
        service.addMultipartUpload("u2", "/tmp/u2");
        long later = System.currentTimeMillis() + 1000;
        // The bound is strict: nothing is created before 0, and both records are created before
        // the later time.
        assertEquals(2, service.getByCreatedDateLowerThen(later).size());
        assertTrue(service.getByCreatedDateLowerThen(0).isEmpty());

        // Only records created before the date are deleted: 0 deletes none, the later time deletes
        // both.
        service.deleteByDate(0);
        assertEquals(2, service.getByCreatedDateLowerThen(later).size());
        service.deleteByDate(later);
        assertTrue(service.getByCreatedDateLowerThen(later).isEmpty());
    }
}
