/*
 * Declares the database calls behind the upload lifecycle: a row is added with its temp path, its
 * status, data or both are updated, and rows are later read by id or by creation date and deleted
 * by date.
 */
package org.jalrenor.storage.mpu.service;

import lombok.NonNull;
import org.jalrenor.storage.mpu.entity.MultipartUploadData;
import org.jalrenor.storage.mpu.entity.MultipartUploadEntity;
import org.jalrenor.storage.mpu.entity.MultipartUploadStatus;

import java.util.List;

/**
 * Keeps the multipart uploads and their state in the database.
 */
public interface MultipartUploadDbService {

    void addMultipartUpload(@NonNull String uploadId, @NonNull String tempPath);

    void updateStatus(@NonNull String uploadId, @NonNull MultipartUploadStatus status);

    void updateData(@NonNull String uploadId, @NonNull MultipartUploadData data);

    void updateStatusAndData(@NonNull String uploadId, @NonNull MultipartUploadStatus status, @NonNull MultipartUploadData data);

    /**
     * Touches only the modified date, leaving status and data as they are.
     */
    void updateModifiedDate(@NonNull String uploadId);

    @NonNull
    MultipartUploadEntity getByUploadId(@NonNull String uploadId);

    /**
     * Takes a date in the same units as createdDate and returns the rows created before it.
     */
    List<MultipartUploadEntity> getByCreatedDateLowerThen(long date);

    void deleteByDate(long date);
}
