package org.jalrenor.storage.mpu.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.jalrenor.storage.binstore.common.BinaryElementImpl;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;

/**
 * The progress of a multipart upload and the checksums of its binary, kept as JSON in the uploads table.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MultipartUploadData {

    private String sha1;
    private String sha2;
    private String md5;
    private long size;
    private int progress;
    private String errorMessage;

    @JsonIgnore
    public BinaryElement toBinaryElement() {
        return new BinaryElementImpl(sha1, sha2, md5, size);
    }
}
