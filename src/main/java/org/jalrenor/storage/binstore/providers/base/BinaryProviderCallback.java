package org.jalrenor.storage.binstore.providers.base;

import java.util.Map;

import org.jalrenor.storage.binstore.ifc.BinaryProviderConfig;
import org.jalrenor.storage.binstore.ifc.ClusterChangesListener;
import org.jalrenor.storage.binstore.ifc.ContextListener;
import org.jalrenor.storage.binstore.ifc.MirrorChangeListener;
import org.jalrenor.storage.binstore.ifc.provider.BinaryProvider;
import org.jalrenor.storage.binstore.manager.BinaryProviderManagerBase;
import org.jalrenor.storage.binstore.providers.cachefs.CacheManager;

/**
 * Exposes the binary provider consumer API.
 *
 */
public interface BinaryProviderCallback extends BinaryProviderManagerBase {

    /**
     * Notifies about an error that occurred in a provider.
     *
     * @param providerId    The current provider ID
     * @param rootCauseMsg  Client error message
     * @param exception     Exception details
     */
    void notifyError(String providerId, String rootCauseMsg, Throwable exception);

    /**
     * Takes no arguments and returns nothing, so it can only ask for optimization, not report on
     * it.
     */
    void needOptimization();

    /**
     * Provider classes keyed by string; the value type bounds every entry to a BinaryProvider
     * subtype.
     */
    Map<String, Class<? extends BinaryProvider>> getBinaryProvidersMap();

    /**
     * Each register method takes one listener of the matching kind: context, cluster or mirror
     * changes.
     */
    void registerContextListener(ContextListener listener);

    void registerClusterChangedListener(ClusterChangesListener listener);

    void registerMirrorChangedListener(MirrorChangeListener listener);

    BinaryProviderConfig getBinaryProviderConfig();

    CacheManager getCacheManager();
}
