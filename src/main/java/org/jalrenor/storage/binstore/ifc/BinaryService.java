package org.jalrenor.storage.binstore.ifc;

/**
 * The binary store as the host application sees it; {@link org.jalrenor.storage.binstore.InternalBinaryService}
 * adds the operations internal to the module.
 */
public interface BinaryService {
}
