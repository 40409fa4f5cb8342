package org.jalrenor.storage.binstore.ifc;

/**
 * A member of a federation, mirroring binaries with this binary store.
 */
public interface BinaryStoreFederatedMember {

    String getServiceId();

    String getUrl();
}
