/*
 * Defines what a binary provider manager exposes to the code that uses it: the store context, the
 * first provider of the chain, builders for binary elements and streams, trace-id suppliers, chain
 * metadata, a retry limit, access-service details and the cloud providers. Mirror changes flow the
 * other way, reported into the manager through signalMirrorChanged.
 */
package org.jalrenor.storage.binstore.manager;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import lombok.NonNull;

import org.jalrenor.access.client.AccessClient;
import org.jalrenor.storage.binstore.config.model.ChainMetaData;
import org.jalrenor.storage.binstore.ifc.BinaryStoreContext;
import org.jalrenor.storage.binstore.ifc.BinaryStoreFederatedMember;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.provider.BinaryProvider;
import org.jalrenor.storage.binstore.providers.base.CloudBinaryProvider;

public interface BinaryProviderManagerBase {
    BinaryStoreContext getBinaryStoreContext();

    /**
     * @return The declared first provider in the list
     */
    BinaryProvider getFirstBinaryProvider();

    BinaryElement createBinaryElement(String sha1, String repositoryKey, String path, long bytesSize, Map<String, String> mergeContext);

    BinaryStream createBinaryStream(InputStream inputStream);

    /**
     * Overload of the one above that also takes a merge context map, the same map type that
     * createBinaryElement accepts.
     */
    BinaryStream createBinaryStream(InputStream inputStream, Map<String, String> mergeContext);

    Supplier<String> getTraceIdSupplier();

    Supplier<String> getCurrentSpanTraceIdSupplier();

    ChainMetaData getChain();

    long getMaxRetryParam();

    /**
     * Both collections are marked non-null, so pass empty collections when nothing was added or
     * nothing was removed.
     */
    void signalMirrorChanged(@NonNull Collection<BinaryStoreFederatedMember> addedMirrors, @NonNull Collection<BinaryStoreFederatedMember> removedMirrors);

    String getAccessServiceId();

    AccessClient getAccessClient();

    List<CloudBinaryProvider> getCloudProviders();
}
