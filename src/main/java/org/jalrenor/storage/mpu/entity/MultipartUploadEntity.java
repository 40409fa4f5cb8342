/*
 * Holds one upload row in immutable fields set only through the Lombok builder; status keeps the
 * stored string, which MultipartUploadStatus.fromDisplayName turns back into a constant.
 */
package org.jalrenor.storage.mpu.entity;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * A row of the multipart uploads table.
 */
@Getter
@Builder
@ToString
public class MultipartUploadEntity {

    private final String uploadId;
    private final long createdDate;
    private final String tempPath;
    private final String status;
    private final long modifiedDate;
    private final MultipartUploadData data;
}
