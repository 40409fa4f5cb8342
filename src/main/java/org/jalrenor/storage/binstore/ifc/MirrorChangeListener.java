package org.jalrenor.storage.binstore.ifc;

import java.util.Collection;

/**
 * Told when federated mirrors are added or removed.
 */
public interface MirrorChangeListener {

    void mirrorsChanged(Collection<BinaryStoreFederatedMember> addedMirrors, Collection<BinaryStoreFederatedMember> removedMirrors);
}
