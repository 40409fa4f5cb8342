package org.jalrenor.storage.binstore.manager;

import jakarta.annotation.Nullable;

import java.util.List;

import org.jalrenor.storage.binstore.ifc.BinaryProviderInfo;
import org.jalrenor.storage.binstore.ifc.ClusterNode;
import org.jalrenor.storage.binstore.ifc.model.BinaryTreeElement;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;
import org.jalrenor.storage.binstore.providers.FileBinaryProvider;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;

/**
 * The provider chain of one tenant, built from its chain config, and what goes with it.
 */
public interface BinaryProviderManager extends BinaryProviderManagerBase {

    String getTenantId();

    @Override
    BinaryProviderBase getFirstBinaryProvider();

    /**
     * @return the providers of the chain in order, from the first
     */
    List<BinaryProviderBase> getBinaryProviders();

    /**
     * @return the last provider of the chain that keeps binaries in local files (the store behind any file cache),
     * or null when there is none
     */
    @Nullable
    FileBinaryProvider getFileBinaryProvider();

    /**
     * @return the tenant's metric registry (each provider has its own as well)
     */
    StorageMetricRegistry getMetricRegistry();

    /**
     * @return the chain's providers for display, from the first
     */
    BinaryTreeElement<BinaryProviderInfo> getBinaryProvidersInfo();

    /**
     * @return the chain as the binary service keeps it per tenant
     */
    TenantChain createTenantChain();

    /**
     * Tells the providers' cluster listeners about the nodes now in the cluster.
     */
    void clusterTopologyChanged(List<ClusterNode> activeNodes);

    /**
     * Tells the providers' context listeners that the chain is torn down and stops the state-aware providers.
     */
    void destroy();
}
