package org.jalrenor.storage.binstore.ifc;

import org.jalrenor.storage.mpu.MultipartUpload;

/**
 * The binary store as the host application sees it; {@link org.jalrenor.storage.binstore.InternalBinaryService}
 * adds the operations internal to the module.
 */
public interface BinaryService {

    /**
     * @return the multipart upload of the current tenant's provider chain (not supported when no provider of the
     * chain implements it)
     */
    MultipartUpload getMultipartUpload();
}
