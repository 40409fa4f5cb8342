package org.jalrenor.storage.mpu;

import lombok.Builder;
import lombok.Getter;

/**
 * The parameters of the upload URL of a part: its upload id and part number.
 */
@Getter
@Builder
public class MultipartUploadParameters {

    private final String uploadId;
    private final int partNumber;
}
