package org.jalrenor.storage.binstore.ifc;

/**
 * A node of the cluster the binary store runs in.
 */
public interface ClusterNode {

    String getNodeId();

    String getUrl();
}
