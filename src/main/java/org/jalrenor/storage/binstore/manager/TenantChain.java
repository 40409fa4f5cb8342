/*
 * Holds one tenant's resolved provider chain: the chosen chain metadata, its providers in order,
 * the first and file providers, a metric registry, a retry limit and a cached provider-info result
 * with its request time. Lombok generates the getters and a constructor taking every field in
 * declaration order.
 */
package org.jalrenor.storage.binstore.manager;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import org.jalrenor.storage.binstore.config.model.ChainMetaData;
import org.jalrenor.storage.binstore.ifc.BinaryProviderInfo;
import org.jalrenor.storage.binstore.ifc.model.BinaryTreeElement;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;
import org.jalrenor.storage.binstore.providers.FileBinaryProvider;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;

@Getter
@Setter
@AllArgsConstructor
public class TenantChain {
    private final ChainMetaData selectedChain;
    private final List<BinaryProviderBase> providersList;
    private final BinaryProviderBase firstBinaryProvider;
    /**
     * These two fields are the only non-final ones, so the class-level setter annotation generates
     * setters just for them; together they hold the last provider-info result and when it was
     * requested.
     */
    private long lastBinaryProvidersInfoRequestTime;
    private BinaryTreeElement<BinaryProviderInfo> lastBinaryProvidersInfoResult;

    private final FileBinaryProvider fileBinaryProvider;
    private final StorageMetricRegistry metricRegistry;
    private final long maxRetryParam;
}
