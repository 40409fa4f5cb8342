/*
 * Gives callers a storage API over MultipartUploadsDao that uses MultipartUploadStatus values and
 * unchecked exceptions. Each method turns the status into its display name, delegates to the DAO,
 * and on SQLException logs through debugOrError and rethrows a MultipartUploadException whose
 * message includes the upload id or filter. updateModifiedDate differs: it logs a SQLException and
 * does not rethrow it.
 */
package org.jalrenor.storage.mpu.db.service;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.mpu.db.dao.MultipartUploadsDao;
import org.jalrenor.storage.mpu.entity.MultipartUploadData;
import org.jalrenor.storage.mpu.entity.MultipartUploadEntity;
import org.jalrenor.storage.mpu.entity.MultipartUploadStatus;
import org.jalrenor.storage.mpu.exceptions.MultipartUploadException;
import org.jalrenor.storage.mpu.service.MultipartUploadDbService;
import org.jalrenor.storage.util.StorageExceptionUtils;

@Slf4j
public class MultipartUploadDbServiceImpl implements MultipartUploadDbService {
    private final MultipartUploadsDao multipartUploadsDao;

    public MultipartUploadDbServiceImpl(MultipartUploadsDao dao) {
        multipartUploadsDao = dao;
    }

    @Override
    public void addMultipartUpload(@NonNull String uploadId, @NonNull String tempPath) {
        try {
            // Every new upload starts in the Parts status.
            multipartUploadsDao.add(uploadId, tempPath, MultipartUploadStatus.Parts.getDisplayName());
        } catch (SQLException e) {
            String msg = "Failed to add Multipart Upload to DB: ";
            StorageExceptionUtils.debugOrError(log, msg, e);
            // Only the message text is passed on, so the original SQLException is not attached as
            // a cause.
            throw new MultipartUploadException(msg + e.getMessage());
        }
    }

    @Override
    public void updateStatus(@NonNull String uploadId, @NonNull MultipartUploadStatus status) {
        try {
            // The DAO reports a missing upload id as SQLException, so that case also ends up here
            // and is wrapped with the id.
            multipartUploadsDao.updateStatus(uploadId, status.getDisplayName());
        } catch (SQLException e) {
            String msg = "Failed to update status for " + uploadId + ": ";
            StorageExceptionUtils.debugOrError(log, msg, e);
            throw new MultipartUploadException(msg + e.getMessage());
        }
    }

    @Override
    public void updateData(@NonNull String uploadId, @NonNull MultipartUploadData data) {
        try {
            // A missing upload id comes from the DAO as unchecked MultipartUploadException, which
            // this SQLException handler cannot catch, so it propagates with the DAO's own message.
            multipartUploadsDao.updateData(uploadId, data);
        } catch (SQLException e) {
            String msg = "Failed to update data for " + uploadId + ": ";
            StorageExceptionUtils.debugOrError(log, msg, e);
            throw new MultipartUploadException(msg + e.getMessage());
        }
    }

    @Override
    public void updateStatusAndData(@NonNull String uploadId, @NonNull MultipartUploadStatus status, @NonNull MultipartUploadData data) {
        try {
            multipartUploadsDao.updateStatusAndData(uploadId, status.getDisplayName(), data);
        } catch (SQLException e) {
            String msg = "Failed to update status and data for " + uploadId + ": ";
            StorageExceptionUtils.debugOrError(log, msg, e);
            throw new MultipartUploadException(msg + e.getMessage());
        }
    }

    @Override
    public void updateModifiedDate(@NonNull String uploadId) {
        try {
            multipartUploadsDao.updateModifiedDate(uploadId);
        } catch (SQLException e) {
            String msg = "Failed to update modified date for " + uploadId + ": ";
            // Only SQL failures are swallowed; callers go on as if the touch worked. A missing
            // upload id still propagates as MultipartUploadException from the DAO.
            StorageExceptionUtils.debugOrError(log, msg, e);
        }
    }

    @Override
    @NonNull
    public MultipartUploadEntity getByUploadId(@NonNull String uploadId) {
        try {
            // If no row matches, the DAO's MultipartUploadException propagates, so a null is never
            // returned.
            return multipartUploadsDao.getByUploadId(uploadId);
        } catch (SQLException e) {
            String msg = "Failed to get multipart upload for " + uploadId + ": ";
            StorageExceptionUtils.debugOrError(log, msg, e);
            throw new MultipartUploadException(msg + e.getMessage());
        }
    }

    public List<MultipartUploadEntity> getAllByStatus(@NonNull MultipartUploadStatus status) {
        try {
            // Returns an empty list, not an exception, when no upload has this status.
            return multipartUploadsDao.getByStatus(status.getDisplayName());
        } catch (SQLException e) {
            String msg = "Failed to get multipart uploads by status " + status.getDisplayName() + ": ";
            StorageExceptionUtils.debugOrError(log, msg, e);
            throw new MultipartUploadException(msg + e.getMessage());
        }
    }

    @Override
    public List<MultipartUploadEntity> getByCreatedDateLowerThen(long date) {
        try {
            return multipartUploadsDao.getByCreatedDateLowerThen(date);
        } catch (SQLException e) {
            // The epoch-millisecond cutoff is shown as a readable Date in the message.
            String msg = "Failed to get multipart uploads by date " + new Date(date) + ": ";
            StorageExceptionUtils.debugOrError(log, msg, e);
            throw new MultipartUploadException(msg + e.getMessage());
        }
    }

    @Override
    public void deleteByDate(long date) {
        try {
            // The DAO's count of deleted rows is discarded, so callers cannot tell whether
            // anything was removed.
            multipartUploadsDao.deleteByCreatedDate(date);
        } catch (SQLException e) {
            String msg = "Failed to delete Multipart uploads by date: " + new Date(date) + ": ";
            StorageExceptionUtils.debugOrError(log, msg, e);
            throw new MultipartUploadException(msg + e.getMessage());
        }
    }
}
