package org.jalrenor.storage.binstore.manager;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.client.AccessClient;
import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.common.BinaryElementImpl;
import org.jalrenor.storage.binstore.config.model.ChainMetaData;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.jalrenor.storage.binstore.ifc.BinaryProviderConfig;
import org.jalrenor.storage.binstore.ifc.BinaryProviderInfo;
import org.jalrenor.storage.binstore.ifc.BinaryStoreContext;
import org.jalrenor.storage.binstore.ifc.BinaryStoreFederatedMember;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.ClusterChangesListener;
import org.jalrenor.storage.binstore.ifc.ClusterNode;
import org.jalrenor.storage.binstore.ifc.ContextListener;
import org.jalrenor.storage.binstore.ifc.MirrorChangeListener;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryTreeElement;
import org.jalrenor.storage.binstore.ifc.provider.BinaryProvider;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistryFactory;
import org.jalrenor.storage.binstore.providers.FileBinaryProvider;
import org.jalrenor.storage.binstore.providers.FileBinaryProviderImpl;
import org.jalrenor.storage.binstore.providers.StateAwareBinaryProvider;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderCallback;
import org.jalrenor.storage.binstore.providers.base.CloudBinaryProvider;
import org.jalrenor.storage.binstore.providers.cachefs.CacheManager;
import org.jalrenor.storage.binstore.providers.cachefs.FileCacheProvider;
import org.jalrenor.storage.binstore.tenants.StorageTenantService;
import org.jalrenor.storage.concurrent.BinaryStoreExecutorFactory;

/**
 * Builds a tenant's provider chain from its chain config and is the callback its providers are given. Each provider
 * type is the class of {@link #PROVIDER_CLASSES} whose {@link BinaryProviderClassInfo#nativeName()} is the type of
 * the config; the providers are linked each to the next and initialized from the last to the first, then the
 * context listeners they registered are told the chain is up.
 */
@Slf4j
public class BinaryProviderManagerImpl implements BinaryProviderManager, BinaryProviderCallback {

    /**
     * The provider types of this module; one line per type.
     */
    public static final List<Class<? extends BinaryProviderBase>> PROVIDER_CLASSES = List.of(
            FileBinaryProviderImpl.class,
            FileCacheProvider.class
    );
    /**
     * Chain (first provider having it) or default param: how many times a failed provider operation is retried.
     */
    public static final String MAX_RETRY_PARAM = "maxRetry";
    public static final long DEFAULT_MAX_RETRY = 5;

    private static final Map<String, Class<? extends BinaryProvider>> PROVIDERS_BY_NAME = mapByNativeName();

    private final String tenantId;
    private final ChainMetaData chain;
    private final BinaryProviderConfig binaryProviderConfig;
    private final StorageTenantService storageTenantService;
    private final CacheManager cacheManager;
    private final BinaryStoreExecutorFactory executorFactory;
    private final BinaryStoreContext binaryStoreContext;
    private final StorageMetricRegistry metricRegistry;
    private final List<ContextListener> contextListeners = new CopyOnWriteArrayList<>();
    private final List<ClusterChangesListener> clusterChangesListeners = new CopyOnWriteArrayList<>();
    private final List<MirrorChangeListener> mirrorChangeListeners = new CopyOnWriteArrayList<>();
    private final List<BinaryProviderBase> providers;

    /**
     * Builds and initializes the chain.
     *
     * @throws IllegalArgumentException if the chain is empty or names an unknown provider type
     */
    public BinaryProviderManagerImpl(@Nonnull ChainMetaData chain, @Nonnull BinaryProviderConfig binaryProviderConfig,
            @Nonnull StorageMetricRegistryFactory storageMetricRegistryFactory, @Nonnull StorageTenantService storageTenantService,
            @Nonnull CacheManager cacheManager, @Nonnull BinaryStoreExecutorFactory executorFactory, @Nonnull String tenantId) {
        this.tenantId = tenantId;
        this.chain = chain;
        this.binaryProviderConfig = binaryProviderConfig;
        this.storageTenantService = storageTenantService;
        this.cacheManager = cacheManager;
        this.executorFactory = executorFactory;
        this.binaryStoreContext = new BinaryStoreContext(tenantId, executorFactory);
        this.metricRegistry = storageMetricRegistryFactory.createRegistry(tenantId);
        this.providers = Collections.unmodifiableList(buildProviders(chain.getProviderMetaDataList(), storageMetricRegistryFactory));
        for (int i = providers.size() - 1; i >= 0; i--) {
            providers.get(i).initialize();
        }
        contextListeners.forEach(listener -> listener.contextCreated(binaryStoreContext));
        log.info("Binary provider chain of tenant '{}' is up: {}", tenantId, providers);
    }

    private List<BinaryProviderBase> buildProviders(List<ProviderMetaData> metaDataList, StorageMetricRegistryFactory metricRegistryFactory) {
        if (metaDataList.isEmpty()) {
            throw new IllegalArgumentException("The binary provider chain of tenant '" + tenantId + "' has no provider");
        }
        List<BinaryProviderBase> built = new ArrayList<>(Collections.nCopies(metaDataList.size(), null));
        BinaryProviderBase next = null;
        for (int i = metaDataList.size() - 1; i >= 0; i--) {
            ProviderMetaData metaData = metaDataList.get(i);
            BinaryProviderBase provider = newProvider(metaData.getType());
            provider.setUp(metaData, this, metricRegistryFactory.createRegistry(metaData.getId(), metaData.getType(), tenantId), next);
            built.set(i, provider);
            next = provider;
        }
        return built;
    }

    private BinaryProviderBase newProvider(@Nullable String type) {
        Class<? extends BinaryProvider> providerClass = PROVIDERS_BY_NAME.get(type);
        if (providerClass == null || !BinaryProviderBase.class.isAssignableFrom(providerClass)) {
            throw new IllegalArgumentException("Unknown binary provider type '" + type + "', known types: " + PROVIDERS_BY_NAME.keySet());
        }
        try {
            return (BinaryProviderBase) providerClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create a binary provider of type '" + type + "'", e);
        }
    }

    private static Map<String, Class<? extends BinaryProvider>> mapByNativeName() {
        Map<String, Class<? extends BinaryProvider>> byName = new LinkedHashMap<>();
        for (Class<? extends BinaryProviderBase> providerClass : PROVIDER_CLASSES) {
            BinaryProviderClassInfo info = providerClass.getAnnotation(BinaryProviderClassInfo.class);
            if (info == null || byName.putIfAbsent(info.nativeName(), providerClass) != null) {
                throw new IllegalStateException("Provider class " + providerClass.getName() + " has no or a duplicate native name");
            }
        }
        return Collections.unmodifiableMap(byName);
    }

    @Override
    public Map<String, Class<? extends BinaryProvider>> getBinaryProvidersMap() {
        return PROVIDERS_BY_NAME;
    }

    @Override
    public String getTenantId() {
        return tenantId;
    }

    @Override
    public BinaryProviderBase getFirstBinaryProvider() {
        return providers.get(0);
    }

    @Override
    public List<BinaryProviderBase> getBinaryProviders() {
        return providers;
    }

    @Override
    @Nullable
    public FileBinaryProvider getFileBinaryProvider() {
        FileBinaryProvider found = null;
        for (BinaryProviderBase provider : providers) {
            if (provider instanceof FileBinaryProvider fileProvider) {
                found = fileProvider;
            }
        }
        return found;
    }

    @Override
    public StorageMetricRegistry getMetricRegistry() {
        return metricRegistry;
    }

    @Override
    public BinaryTreeElement<BinaryProviderInfo> getBinaryProvidersInfo() {
        return getFirstBinaryProvider().getBinaryProvidersInfo();
    }

    @Override
    public TenantChain createTenantChain() {
        return new TenantChain(chain, providers, getFirstBinaryProvider(), 0L, null, getFileBinaryProvider(),
                metricRegistry, getMaxRetryParam());
    }

    @Override
    public ChainMetaData getChain() {
        return chain;
    }

    @Override
    public BinaryProviderConfig getBinaryProviderConfig() {
        return binaryProviderConfig;
    }

    @Override
    public CacheManager getCacheManager() {
        return cacheManager;
    }

    @Override
    public BinaryStoreContext getBinaryStoreContext() {
        return binaryStoreContext;
    }

    @Override
    public List<CloudBinaryProvider> getCloudProviders() {
        return providers.stream()
                .filter(CloudBinaryProvider.class::isInstance)
                .map(CloudBinaryProvider.class::cast)
                .toList();
    }

    /**
     * @return the {@value #MAX_RETRY_PARAM} param of the first provider of the chain that has it, else its default
     * value in the binary provider config, else {@value #DEFAULT_MAX_RETRY}
     */
    @Override
    public long getMaxRetryParam() {
        return providers.stream()
                .filter(provider -> provider.hasOwnParam(MAX_RETRY_PARAM))
                .findFirst()
                .orElse(getFirstBinaryProvider())
                .getLongParam(MAX_RETRY_PARAM, DEFAULT_MAX_RETRY);
    }

    @Override
    public void notifyError(String providerId, String rootCauseMsg, Throwable exception) {
        log.debug("Provider {} of tenant '{}' reported an error: {}", providerId, tenantId, rootCauseMsg, exception);
        storageTenantService.notifyError(providerId, rootCauseMsg, exception);
    }

    @Override
    public void needOptimization() {
        storageTenantService.setNeedOptimization(true);
    }

    @Override
    public void registerContextListener(ContextListener listener) {
        contextListeners.add(listener);
    }

    @Override
    public void registerClusterChangedListener(ClusterChangesListener listener) {
        clusterChangesListeners.add(listener);
    }

    @Override
    public void registerMirrorChangedListener(MirrorChangeListener listener) {
        mirrorChangeListeners.add(listener);
    }

    @Override
    public void clusterTopologyChanged(List<ClusterNode> activeNodes) {
        clusterChangesListeners.forEach(listener -> listener.clusterChanged(activeNodes));
    }

    @Override
    public void signalMirrorChanged(@NonNull Collection<BinaryStoreFederatedMember> addedMirrors,
            @NonNull Collection<BinaryStoreFederatedMember> removedMirrors) {
        mirrorChangeListeners.forEach(listener -> listener.mirrorsChanged(addedMirrors, removedMirrors));
    }

    @Override
    public void destroy() {
        contextListeners.forEach(listener -> {
            try {
                listener.contextDestroyed();
            } catch (RuntimeException e) {
                log.warn("A context listener of tenant '{}' failed on destroy: {}", tenantId, e.getMessage(), e);
            }
        });
        providers.stream()
                .filter(StateAwareBinaryProvider.class::isInstance)
                .forEach(provider -> ((StateAwareBinaryProvider) provider).destroy());
    }

    /**
     * Keeps the sha1 and the size; the repository key, path and context are not part of a {@link BinaryElement}.
     */
    @Override
    public BinaryElement createBinaryElement(String sha1, String repositoryKey, String path, long bytesSize, Map<String, String> mergeContext) {
        return new BinaryElementImpl(sha1, null, null, bytesSize);
    }

    @Override
    public BinaryStream createBinaryStream(InputStream inputStream) {
        return new BinaryStream(inputStream, Map.of());
    }

    @Override
    public BinaryStream createBinaryStream(InputStream inputStream, Map<String, String> mergeContext) {
        return new BinaryStream(inputStream, mergeContext == null ? Map.of() : mergeContext);
    }

    /**
     * @return the trace id of the span active when called (an empty string when none is)
     */
    @Override
    public Supplier<String> getTraceIdSupplier() {
        return executorFactory.getTracer()::getCurrentTraceId;
    }

    /**
     * @return as {@link #getTraceIdSupplier()}: the binary store tracer knows the trace id of the current span only
     */
    @Override
    public Supplier<String> getCurrentSpanTraceIdSupplier() {
        return getTraceIdSupplier();
    }

    /**
     * @return null: this binary store has no Access server
     */
    @Override
    @Nullable
    public String getAccessServiceId() {
        return null;
    }

    /**
     * @return null: this binary store has no Access server
     */
    @Override
    @Nullable
    public AccessClient getAccessClient() {
        return null;
    }
}
