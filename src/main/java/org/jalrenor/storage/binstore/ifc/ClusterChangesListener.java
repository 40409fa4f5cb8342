package org.jalrenor.storage.binstore.ifc;

import java.util.List;

/**
 * Told when the nodes of the cluster change.
 */
public interface ClusterChangesListener {

    void clusterChanged(List<ClusterNode> activeNodes);
}
