/*
 * Keeps binaries in the provider chain of the current tenant and their records in the database.
 * The constructor loads the store config (or a single file-system chain when the host gives none),
 * decrypts it, builds one chain description, and sets up two lazy caches keyed by tenant id: a
 * provider manager per tenant, and a tenant chain made by that manager. Most calls look up the
 * current tenant's chain and act on its first provider or walk its providers, while record and
 * task work goes to BinariesDbService and RemoteBinaryTaskDao. Multipart uploads go through a
 * delegator backed by two executors, and close() stops those executors before destroying the
 * managers.
 */
package org.jalrenor.storage.binstore;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.google.common.collect.Lists;
import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.jalrenor.metrics.model.Metric;
import org.jalrenor.storage.StorageException;
import org.jalrenor.storage.authentication.AuthenticationTokenProvider;
import org.jalrenor.storage.binstore.config.BinaryProviderConfigBuilder;
import org.jalrenor.storage.binstore.config.BinaryProviderConfigDecrypter;
import org.jalrenor.storage.binstore.config.ConfigurableBinaryProviderManager;
import org.jalrenor.storage.binstore.config.model.ChainMetaData;
import org.jalrenor.storage.binstore.config.model.Config;
import org.jalrenor.storage.binstore.db.dao.RemoteBinaryTaskDao;
import org.jalrenor.storage.binstore.db.entity.RemoteBinaryTask;
import org.jalrenor.storage.binstore.exceptions.BinaryDbException;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.ifc.BinaryProviderConfig;
import org.jalrenor.storage.binstore.ifc.BinaryProviderInfo;
import org.jalrenor.storage.binstore.ifc.ClusterNode;
import org.jalrenor.storage.binstore.ifc.model.BinariesDirInfo;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;
import org.jalrenor.storage.binstore.ifc.model.BinaryTreeElement;
import org.jalrenor.storage.binstore.ifc.model.StorageInfo;
import org.jalrenor.storage.binstore.manager.BinaryProviderManager;
import org.jalrenor.storage.binstore.manager.BinaryProviderManagerImpl;
import org.jalrenor.storage.binstore.manager.TenantChain;
import org.jalrenor.storage.binstore.metrics.BinaryStoreMetric;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistryFactory;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderFileCollectionSupport;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderOptimizationSupport;
import org.jalrenor.storage.binstore.providers.base.CloudBinaryProvider;
import org.jalrenor.storage.binstore.providers.base.FederatedTaskHandler;
import org.jalrenor.storage.binstore.providers.base.FileProviderStrategy;
import org.jalrenor.storage.binstore.providers.base.PersistedRemoteTask;
import org.jalrenor.storage.binstore.providers.cachefs.CacheManager;
import org.jalrenor.storage.binstore.quota.TempFolderQuotaTracker;
import org.jalrenor.storage.binstore.service.BinariesDbService;
import org.jalrenor.storage.binstore.service.TransactionHandler;
import org.jalrenor.storage.binstore.tenants.StorageTenantService;
import org.jalrenor.storage.binstore.utils.TmpFileHelper;
import org.jalrenor.storage.binstore.visitors.FullBinaryTreeElementHandler;
import org.jalrenor.storage.common.ChecksumType;
import org.jalrenor.storage.common.prune.PruneRequestModel;
import org.jalrenor.storage.common.prune.PruneStatusReport;
import org.jalrenor.storage.concurrent.BinaryStoreExecutor;
import org.jalrenor.storage.concurrent.BinaryStoreExecutorFactory;
import org.jalrenor.storage.config.BinaryStoreConfigService;
import org.jalrenor.storage.config.BinaryStoreConstValues;
import org.jalrenor.storage.mpu.MultipartUpload;
import org.jalrenor.storage.mpu.MultipartUploadDelegator;
import org.jalrenor.storage.mpu.MultipartUploadHeartbeat;
import org.jalrenor.storage.mpu.MultipartUploadInternal;
import org.jalrenor.storage.mpu.MultipartUploadTaskManager;
import org.jalrenor.storage.mpu.UnsupportedMultipartUpload;
import org.jalrenor.storage.mpu.service.MultipartUploadDbService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * The binary store: binaries kept in the provider chain of the current tenant, their records in the database.
 */
@Slf4j
public class BinaryServiceImpl implements InternalBinaryService {

    /**
     * The chain used when the host hands no binary store config.
     */
    static final String DEFAULT_CONFIG = "<config version=\"1\"><chain template=\"file-system\"/></config>";
    /**
     * The provider type of a remote transfer file system, whose presence in the chain enables RTFS.
     */
    static final String RTFS_PROVIDER_TYPE = "rtfs";
    /**
     * Age limit for the cached providers-info tree in getBinariesDirInfo. A request 61 seconds
     * after the last refresh asks the first provider again, while one 59 seconds after reuses the
     * stored result.
     */
    private static final long PROVIDERS_INFO_REFRESH_MILLIS = TimeUnit.MINUTES.toMillis(1);

    private final BinariesDbService binariesDbService;
    private final RemoteBinaryTaskDao remoteBinaryTaskDao;
    private final AuthenticationTokenProvider authenticationTokenProvider;
    private final BinaryStoreConfigService configService;
    private final TransactionHandler transactionHandler;
    private final StorageTenantService storageTenantService;
    private final StorageMetricRegistry tempFolderMetricRegistry;
    /**
     * One manager per tenant id, built on first get from the shared chain description and provider
     * config. tenantChains below asks this cache, so a tenant's chain always comes from that
     * tenant's manager.
     */
    private final LoadingCache<String, BinaryProviderManager> managers;
    /**
     * Filled lazily by asking the tenant's manager for a new chain; it is handed to
     * storageTenantService in the constructor.
     */
    private final LoadingCache<String, TenantChain> tenantChains;
    /**
     * Ids of the cluster nodes last reported to clusterTopologyChanged. It is a concurrent set
     * because getRemoteTasksBatch copies it while topology updates may change it.
     */
    private final Set<String> activeServerIds = ConcurrentHashMap.newKeySet();
    private final BinaryStoreExecutor multipartUploadHeartbeatExecutor;
    private final BinaryStoreExecutor multipartUploadCompleteExecutor;
    private final MultipartUpload multipartUpload;

    public BinaryServiceImpl(BinariesDbService binariesDbService, RemoteBinaryTaskDao remoteBinaryTaskDao,
            AuthenticationTokenProvider authenticationTokenProvider, BinaryProviderConfigDecrypter configDecrypter,
            BinaryStoreConfigService configService, TransactionHandler transactionHandler,
            BinaryStoreExecutorFactory executorFactory, MultipartUploadDbService multipartUploadDbService,
            StorageMetricRegistryFactory metricRegistryFactory, StorageTenantService storageTenantService,
            CacheManager cacheManager) {
        this.binariesDbService = binariesDbService;
        this.remoteBinaryTaskDao = remoteBinaryTaskDao;
        this.authenticationTokenProvider = authenticationTokenProvider;
        this.configService = configService;
        this.transactionHandler = transactionHandler;
        this.storageTenantService = storageTenantService;
        // The registry is made for the tenant that is current during construction. collectMetrics
        // reads it for the temp folder quota counter.
        tempFolderMetricRegistry = metricRegistryFactory.createRegistry(storageTenantService.getCurrentTenant());
        // Installed through a static setter, so the tracker is reached through TmpFileHelper
        // rather than held by this instance.
        TmpFileHelper.setQuotaTracker(new TempFolderQuotaTracker(
                configService.getLongValue(BinaryStoreConstValues.tempFolderMaxQuotaBytes),
                configService.getLongValue(BinaryStoreConstValues.tempFolderUnknownSizeReservationBytes),
                tempFolderMetricRegistry));
        // Decryption happens before the chain is built, so the providers are created from the
        // decrypted values.
        Config config = loadConfig(configService);
        configDecrypter.decryptConfig(config);
        BinaryProviderConfig providerConfig = new BinaryProviderConfig(configService.getDataDir());
        // Built once and shared by the managers of all tenants. A bad config fails construction
        // with a StorageException.
        ChainMetaData chain = buildChain(config, providerConfig);
        managers = Caffeine.newBuilder().build(tenantId -> new BinaryProviderManagerImpl(chain, providerConfig,
                metricRegistryFactory, storageTenantService, cacheManager, executorFactory, tenantId));
        tenantChains = Caffeine.newBuilder().build(tenantId -> managers.get(tenantId).createTenantChain());
        // The tenant service receives the chain cache before the multipart upload pieces that use
        // it are created.
        storageTenantService.initialize(tenantChains, config);
        multipartUploadHeartbeatExecutor = executorFactory.newScheduledExecutorService(1, false, "mpu-heartbeat-%s");
        multipartUploadCompleteExecutor = executorFactory.newFixedThreadPool(
                configService.getIntlValue(BinaryStoreConstValues.multipartUploadCompleteThreads), "mpu-complete-%s", true);
        // The heartbeat interval is read from config in seconds.
        MultipartUploadHeartbeat heartbeat = new MultipartUploadHeartbeat(multipartUploadHeartbeatExecutor, storageTenantService,
                multipartUploadDbService, configService.getIntlValue(BinaryStoreConstValues.multipartUploadHeartbeatIntervalSeconds));
        // The delegator gets a factory instead of a manager, so each manager is built on demand
        // against the tenant that is current when the factory runs.
        multipartUpload = new MultipartUploadDelegator(storageTenantService,
                () -> newMultipartUploadManager(multipartUploadDbService, heartbeat));
    }

    /**
     * A config supplied by the host wins. Only a null config falls back to DEFAULT_CONFIG.
     */
    private static Config loadConfig(BinaryStoreConfigService configService) {
        Config config = configService.getBinaryStoreConfig();
        if (config != null) {
            return config;
        }
        try {
            return BinaryProviderConfigBuilder.loadConfig(new ByteArrayInputStream(DEFAULT_CONFIG.getBytes(StandardCharsets.UTF_8)));
        } catch (IOException e) {
            // A failure to parse the built-in string becomes an unchecked StorageException, which
            // aborts construction.
            throw new StorageException("Could not read the default binary store config", e);
        }
    }

    private static ChainMetaData buildChain(Config config, BinaryProviderConfig providerConfig) {
        try {
            return ConfigurableBinaryProviderManager.buildByConfig(config, providerConfig, Optional.empty(), false);
        } catch (IOException e) {
            // The cause's message is copied into the new message so the reason shows up without
            // the stack trace.
            throw new StorageException("Could not build the binary provider chain: " + e.getMessage(), e);
        }
    }

    /**
     * The current tenant is resolved on every call. The first call for a tenant builds its manager
     * and chain.
     */
    private TenantChain currentChain() {
        return tenantChains.get(storageTenantService.getCurrentTenant());
    }

    private BinaryProviderBase firstProvider() {
        return currentChain().getFirstBinaryProvider();
    }

    @Nullable
    @Override
    public BinaryElement addBinaryRecord(Map<String, String> attributes, String sha1, String sha2, String dataStreamProvider, long providerIndex) {
        // Returns null instead of throwing when the binary is missing from the first provider or
        // cannot be read. The multipart completion callback and addMissingRecords depend on that
        // null.
        try {
            // The stream is opened only when no record exists yet, because recordBinary calls the
            // supplier only then.
            return recordBinary(sha1, sha2, () -> firstProvider().getStream(new BinaryElementRequest(sha1, attributes)));
        } catch (BinaryNotFoundException e) {
            // A binary that is simply absent is logged at debug level only. Other failures are
            // logged at error level, with the stack trace at debug.
            log.debug("Binary {} is not in the storage, no record added", sha1);
        } catch (IOException | StorageException e) {
            log.error("Could not add the record of binary {} from {}: {}", sha1, dataStreamProvider, e.getMessage());
            log.debug("Could not add the record of binary {}", sha1, e);
        }
        return null;
    }

    @Nonnull
    @Override
    public BinaryElement insertRecordInDb(String sha1, String sha2, String fileName, long providerIndex) throws StorageException {
        try {
            // The file is opened lazily, so it is not read at all when a record already exists. A
            // missing or unreadable file becomes a StorageException.
            return recordBinary(sha1, sha2, () -> new FileInputStream(fileName));
        } catch (IOException e) {
            throw new StorageException("Could not read " + fileName + " to record binary " + sha1, e);
        }
    }

    /**
     * Records the binary: an existing record is kept (getting the sha2 it misses), a new one gets the md5, length and,
     * when not given, the sha2 of its content.
     */
    private BinaryElement recordBinary(String sha1, String sha2, ContentSupplier content) throws IOException {
        // The lookup is by sha1, the key every record is checked against.
        Optional<BinaryElement> existing = binariesDbService.findBinary(ChecksumType.sha1.name(), sha1);
        if (existing.isPresent()) {
            BinaryElement binary = existing.get();
            // Reusing the stored md5 and length avoids reading the content again.
            return binariesDbService.insertRecordInDb(sha1, sha2, binary.getMd5(), binary.getLength());
        }
        MessageDigest md5 = digest("MD5");
        MessageDigest sha256 = digest("SHA-256");
        long length;
        // The two DigestInputStreams are nested, so every byte read updates both digests. One pass
        // gives the md5, the SHA-256 and the length.
        try (InputStream in = new DigestInputStream(new DigestInputStream(content.open(), md5), sha256)) {
            // transferTo reads to the end and returns the byte count. A 1,048,576-byte binary
            // gives a length of 1048576 and digests over all of it.
            length = in.transferTo(OutputStream.nullOutputStream());
        }
        // A given sha2 is kept only if it is not blank. An empty or whitespace value is replaced
        // by the computed SHA-256 as 64 lowercase hex characters.
        String contentSha2 = StringUtils.isNotBlank(sha2) ? sha2 : HexFormat.of().formatHex(sha256.digest());
        return binariesDbService.insertRecordInDb(sha1, contentSha2, HexFormat.of().formatHex(md5.digest()), length);
    }

    private static MessageDigest digest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // MD5 and SHA-256 are algorithms every Java platform must provide, so this branch is
            // not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets recordBinary open the content only when it is needed, and lets open throw IOException,
     * which java.util.function.Supplier cannot.
     */
    @FunctionalInterface
    private interface ContentSupplier {
        InputStream open() throws IOException;
    }

    /**
     * Removes the files of the chain's file providers that no binary record names, in chunks of
     * {@link BinaryStoreConstValues#binaryProviderPruneChunkSize} checked against the records.
     */
    @Override
    public PruneStatusReport prune(@Nullable PruneRequestModel pruneRequest) {
        PruneStatusReport report = new PruneStatusReport();
        // With no request there are no headers. Otherwise the skip-blobs-newer-than value is
        // passed as a string header to the provider's file collection.
        Map<String, String> headers = pruneRequest == null ? Map.of() : Map.of(
                BinaryElementHeaders.SKIP_BLOBS_NEWER_THAN.getHeaderName(), String.valueOf(pruneRequest.getSkipBlobsNewerThan()));
        int chunkSize = configService.getIntlValue(BinaryStoreConstValues.binaryProviderPruneChunkSize);
        // Only providers that support file collection are scanned; the others are skipped.
        for (BinaryProviderBase provider : currentChain().getProvidersList()) {
            if (!(provider instanceof BinaryProviderFileCollectionSupport fileCollection)) {
                continue;
            }
            try {
                // Lists.partition returns consecutive sublists of chunkSize, the last one shorter.
                // For example, 2,500 files with a chunk size of 1,000 give chunks of 1000, 1000
                // and 500, each checked with one database search. A chunk size of zero or less
                // makes partition throw IllegalArgumentException.
                for (List<BinaryElement> chunk : Lists.partition(collectFiles(fileCollection, headers), chunkSize)) {
                    Set<String> recorded = binariesDbService.search(ChecksumType.sha1.name(),
                                    chunk.stream().map(BinaryElement::getSha1).toList())
                            .stream().map(BinaryElement::getSha1).collect(Collectors.toSet());
                    for (BinaryElement stored : chunk) {
                        report.fileScanned();
                        // Every file counts as scanned. delete runs only for files without a
                        // record, because && short-circuits, and only a successful delete adds its
                        // length to the removed total.
                        if (!recorded.contains(stored.getSha1()) && provider.delete(stored.getSha1())) {
                            report.fileRemoved(stored.getLength());
                        }
                    }
                }
            } catch (IOException | StorageException e) {
                log.error("Prune of provider {} failed: {}", provider.getId(), e.getMessage());
                log.debug("Prune of provider {} failed", provider.getId(), e);
                report.addError(provider.getId() + ": " + e.getMessage());
            }
        }
        log.info("Prune done: {}", report);
        return report;
    }

    private static List<BinaryElement> collectFiles(BinaryProviderFileCollectionSupport provider, Map<String, String> headers)
            throws IOException {
        // The provider writes its files as serialized objects into this in-memory buffer, so the
        // whole listing is held in memory before pruning starts.
        ByteArrayOutputStream collected = new ByteArrayOutputStream();
        // Closing the output stream flushes the objects into the buffer before it is read back.
        try (ObjectOutputStream out = new ObjectOutputStream(collected)) {
            provider.collectFiles(null, headers, out);
        }
        List<BinaryElement> files = new ArrayList<>();
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(collected.toByteArray()))) {
            // The loop ends only through an exception. EOFException marks the end of the written
            // objects and is the normal exit; a provider that wrote nothing gives an empty list.
            while (true) {
                files.add((BinaryElement) in.readObject());
            }
        } catch (EOFException e) {
            return files;
        } catch (ClassNotFoundException e) {
            // Rethrown as IOException so that prune's handler records it as an error for this
            // provider.
            throw new IOException("Unexpected object in the collected files", e);
        }
    }

    @Nullable
    @Override
    public BinariesDirInfo getBinariesDirInfo() {
        // Without a token the method returns null without touching the chain.
        if (authenticationTokenProvider.getToken() == null) {
            return null;
        }
        TenantChain chain = currentChain();
        BinaryTreeElement<BinaryProviderInfo> providersInfo;
        // Locking on the tenant's chain lets concurrent callers for one tenant share a single
        // refresh per interval, while other tenants do not wait on this lock.
        synchronized (chain) {
            long now = System.currentTimeMillis();
            // The providers are asked again when there is no stored result yet, or when it is
            // older than the refresh limit.
            if (chain.getLastBinaryProvidersInfoResult() == null
                    || now - chain.getLastBinaryProvidersInfoRequestTime() > PROVIDERS_INFO_REFRESH_MILLIS) {
                chain.setLastBinaryProvidersInfoResult(chain.getFirstBinaryProvider().getBinaryProvidersInfo());
                chain.setLastBinaryProvidersInfoRequestTime(now);
            }
            providersInfo = chain.getLastBinaryProvidersInfoResult();
        }
        // The conversion for display runs outside the lock, on the result captured inside it.
        return new BinariesDirInfo(toDisplayable(providersInfo, new FullBinaryTreeElementHandler()));
    }

    /**
     * @return the displayable properties of the element and of those after it; providers that may not be shown are left out
     */
    @Nullable
    private static BinaryTreeElement<Map<String, String>> toDisplayable(@Nullable BinaryTreeElement<BinaryProviderInfo> element,
            FullBinaryTreeElementHandler handler) {
        if (element == null) {
            return null;
        }
        // The recursion builds the rest of the list first, so its depth equals the chain length.
        BinaryTreeElement<Map<String, String>> next = toDisplayable(element.getNextBinaryTreeElement(), handler);
        Map<String, String> properties = handler.visit(element);
        // When the handler returns null, this element is dropped and its successor takes its
        // place. Providers A, B and C with B hidden give A followed by C.
        if (properties == null) {
            return next;
        }
        BinaryTreeElement<Map<String, String>> shown = new BinaryTreeElement<>(properties);
        shown.setNextBinaryTreeElement(next);
        return shown;
    }

    @Override
    public boolean isCloudProviderSupportingRedirectionConfigured() {
        List<CloudBinaryProvider> cloudProviders = getBinaryProviderManager().getCloudProviders();
        // This needs at least one cloud provider, and all of them must redirect. An empty list
        // gives false, even though allMatch alone would give true.
        return !cloudProviders.isEmpty() && cloudProviders.stream().allMatch(BinaryServiceImpl::redirects);
    }

    @Override
    public boolean canCloudProviderGenerateRedirection() {
        // One redirecting cloud provider is enough here.
        return getBinaryProviderManager().getCloudProviders().stream().anyMatch(BinaryServiceImpl::redirects);
    }

    private static boolean redirects(CloudBinaryProvider provider) {
        // The provider must both support redirection and have it allowed.
        return provider.supportsRedirection() && provider.isAllowRedirects();
    }

    @Override
    public StorageInfo getStorageInfoSummary() {
        // Only the first provider of the current tenant's chain is asked.
        return firstProvider().getStorageInfo();
    }

    @Override
    public BinaryProviderManager getBinaryProviderManager() {
        // Builds the manager on the first call for the current tenant.
        return managers.get(storageTenantService.getCurrentTenant());
    }

    @Override
    public Collection<BinaryElement> findAllBinaries() {
        return binariesDbService.findAllBinaries();
    }

    @Override
    public boolean updateSha2ForSha1(String sha1, String sha2) {
        return binariesDbService.setSha2Checksum(sha1, sha2);
    }

    /**
     * No provider of this module keeps binaries in cold storage: a binary is restored where a provider holds it.
     */
    @Override
    public BinaryProvidersResponseMap isFileRestoredFromColdStorage(BinaryElementRequest binaryRequest) {
        BinaryProvidersResponseMap answers = new BinaryProvidersResponseMap();
        // Gives one answer per provider id, in chain order. File providers answer through
        // isFileExists, the others through exists.
        for (BinaryProviderBase provider : currentChain().getProvidersList()) {
            answers.put(provider.getId(), provider instanceof FileProviderStrategy files
                    ? files.isFileExists(binaryRequest.getSha1()) : provider.exists(binaryRequest.getSha1()));
        }
        return answers;
    }

    @Override
    public void initiateRestoreFromColdStorage(BinaryElementRequest binaryRequest) {
        log.info("No provider of the chain keeps binaries in cold storage, binary {} needs no restore", binaryRequest.getSha1());
    }

    @Override
    public List<PersistedRemoteTask> getNextRemoteTaskFromDataDb(long batchSize, int maxExecutionsCount, Duration firstRetryDelay,
            int retryBackoffBase, long maximumExecTimeMs) {
        // The batch is fetched inside a transaction. SQLException is wrapped in the unchecked
        // BinaryDbException because the lambda cannot throw checked exceptions.
        return transactionHandler.executeInTransaction(() -> {
            try {
                return getRemoteTasksBatch(batchSize, maxExecutionsCount, firstRetryDelay, retryBackoffBase, maximumExecTimeMs);
            } catch (SQLException e) {
                throw new BinaryDbException("Could not take the next remote tasks: " + e.getMessage(), e);
            }
        });
    }

    @Override
    public List<PersistedRemoteTask> getRemoteTasksBatch(long batchSize, int maxExecutionsCount, Duration firstRetryDelay,
            int retryBackoffBase, long maximumExecTimeMs) throws SQLException {
        // A copy of the active ids is passed, so topology updates during the query do not change
        // the set the DAO receives.
        return remoteBinaryTaskDao.getTasks(configService.getServerId(), batchSize, maxExecutionsCount, firstRetryDelay,
                retryBackoffBase, maximumExecTimeMs, new HashSet<>(activeServerIds)).stream().map(this::toPersistedTask).toList();
    }

    private PersistedRemoteTask toPersistedTask(RemoteBinaryTask task) {
        return PersistedRemoteTask.builder().id(task.getId()).sha1(task.getSha1()).repoKey(task.getLocalRepoKey()).build();
    }

    @Override
    public void offerRemoteTask(PersistedRemoteTask task) throws SQLException {
        // Stores the remote URL along with the id, sha1 and repo key.
        remoteBinaryTaskDao.add(task.getId(), task.getSha1(), task.getRepoKey(), task.getRemoteUrl());
    }

    @Override
    public boolean isFileExist(Map<String, String> attributes, String sha1) {
        // Only the first provider is checked.
        return firstProvider().exists(sha1);
    }

    @Override
    public List<PersistedRemoteTask> getTasksBySha1(String sha1) throws SQLException {
        return remoteBinaryTaskDao.getTasks(sha1).stream().map(this::toPersistedTask).toList();
    }

    /**
     * Frees the remote tasks allocated to nodes that left the cluster and tells the providers about the nodes.
     */
    @Override
    public void clusterTopologyChanged(List<ClusterNode> nodes) {
        // Suppose the active ids are {a, b} and the new nodes are {b, c}. Then a's tasks are freed
        // and the set becomes {b, c}.
        Set<String> nodeIds = nodes.stream().map(ClusterNode::getNodeId).collect(Collectors.toSet());
        // toList copies the gone ids before the set is changed below.
        for (String goneServerId : activeServerIds.stream().filter(id -> !nodeIds.contains(id)).toList()) {
            try {
                remoteBinaryTaskDao.deAllocateByServerId(goneServerId);
            } catch (SQLException e) {
                // A failure is logged and the remaining servers are still processed. The server's
                // id is removed from the set anyway.
                log.error("Could not free the remote tasks of server {}: {}", goneServerId, e.getMessage());
            }
        }
        // retainAll followed by addAll makes the set equal to the new node ids while keeping the
        // same concurrent set object.
        activeServerIds.retainAll(nodeIds);
        activeServerIds.addAll(nodeIds);
        // Only managers that have already been built are notified.
        managers.asMap().values().forEach(manager -> manager.clusterTopologyChanged(nodes));
    }

    @Override
    public int getSha1ForMissingSha2Count() {
        return binariesDbService.getSha1ForMissingSha2Count();
    }

    @Override
    public List<String> getSha1ForMissingSha2(int offset, int pageSize) {
        return binariesDbService.getSha1ForMissingSha2(offset, pageSize);
    }

    /**
     * The binaries' count and size from the database, the counters of every provider of every tenant (the cache's
     * evicted bytes among them) and the temp folder figures, with the count of allocations past its quota.
     */
    @Override
    public List<Metric> collectMetrics() {
        List<Metric> metrics = new ArrayList<>();
        BinariesInfo binariesInfo = binariesDbService.getBinariesInfo();
        // The count and size come from the database, not from the providers.
        metrics.add(BinaryStoreMetric.binariesSizeBytes.toJfrogMetric().value(binariesInfo.getBinariesSize()).build());
        metrics.add(BinaryStoreMetric.binariesCount.toJfrogMetric().value(binariesInfo.getBinariesCount()).build());
        List<BinaryStoreMetric> providerMetrics = Arrays.asList(BinaryStoreMetric.values());
        // Only tenants whose chains have already been built contribute provider metrics.
        tenantChains.asMap().values().forEach(chain -> chain.getProvidersList()
                .forEach(provider -> metrics.addAll(provider.getStorageMetricRegistry().collectAndMap(providerMetrics))));
        // These figures come from the tracker installed on TmpFileHelper, which may not be the one
        // this instance created.
        metrics.addAll(TmpFileHelper.getQuotaTracker().collectMetrics());
        metrics.addAll(tempFolderMetricRegistry.collectAndMap(List.of(BinaryStoreMetric.tempFolderQuotaExceeded)));
        return metrics;
    }

    /**
     * Deletes the record first, so that no record is left naming a file that is gone.
     */
    @Override
    public boolean deleteBinary(String sha1) {
        // The record is deleted whatever happens to the file afterwards.
        int deletedRecords = binariesDbService.deleteEntry(sha1);
        BinaryProviderBase provider = firstProvider();
        // delete runs only if the first provider reports that the binary exists.
        boolean deletedFiles = provider.exists(sha1) && provider.delete(sha1);
        // Deleting either the record or the file is enough. For example, a removed record with no
        // file gives true.
        return deletedRecords > 0 || deletedFiles;
    }

    @Override
    public boolean isFederatedV2Activated() {
        // One provider that implements FederatedTaskHandler is enough.
        return currentChain().getProvidersList().stream().anyMatch(FederatedTaskHandler.class::isInstance);
    }

    @Override
    public boolean isRtfsEnabled() {
        // equals is called on the constant, so a provider whose type is null counts as not RTFS.
        return currentChain().getProvidersList().stream().anyMatch(provider -> RTFS_PROVIDER_TYPE.equals(provider.getType()));
    }

    /**
     * Lets every provider of the chain that supports it optimize its storage.
     */
    @Override
    public void tryToOptimize() {
        // Only providers that implement optimization support are called, in chain order.
        currentChain().getProvidersList().stream()
                .filter(BinaryProviderOptimizationSupport.class::isInstance)
                .forEach(provider -> ((BinaryProviderOptimizationSupport) provider).optimize());
        // The flag is cleared only after every optimize call returns. If one throws, the flag
        // stays set.
        storageTenantService.setNeedOptimization(false);
    }

    @Override
    public MultipartUpload getMultipartUpload() {
        return multipartUpload;
    }

    /**
     * @return the task manager over the first provider of the current tenant's chain that implements multipart upload,
     * or the refusal of a chain that has none
     */
    private MultipartUploadInternal newMultipartUploadManager(MultipartUploadDbService multipartUploadDbService,
            MultipartUploadHeartbeat heartbeat) {
        // The chain is resolved when the delegator calls the factory, so the manager is tied to
        // that moment's tenant.
        TenantChain chain = currentChain();
        // Takes the first provider in chain order that implements MultipartUploadInternal.
        Optional<BinaryProviderBase> provider = chain.getProvidersList().stream()
                .filter(MultipartUploadInternal.class::isInstance).findFirst();
        if (provider.isEmpty()) {
            // A chain without such a provider gets an UnsupportedMultipartUpload instead of a task
            // manager.
            return new UnsupportedMultipartUpload();
        }
        String providerId = provider.get().getId();
        return new MultipartUploadTaskManager(multipartUploadDbService, multipartUploadCompleteExecutor,
                (MultipartUploadInternal) provider.get(),
                binary -> {
                    // A completed upload is recorded with no attributes. A null result becomes a
                    // StorageException, so the completion fails when the record could not be
                    // added.
                    if (addBinaryRecord(Map.of(), binary.getSha1(), binary.getSha2(), providerId, 0) == null) {
                        throw new StorageException("Could not add the record of uploaded binary " + binary.getSha1());
                    }
                },
                this::addMissingRecords,
                (type, checksums) -> binariesDbService.search(type.name(), checksums),
                configService.getIntlValue(BinaryStoreConstValues.multipartUploadCleanupOlderDays), heartbeat,
                configService.getIntlValue(BinaryStoreConstValues.multipartUploadIdleTimeoutSeconds), chain.getMetricRegistry());
    }

    /**
     * Adds the records of the binaries that are in the storage but have no record.
     */
    private void addMissingRecords(List<BinaryElement> binaries) {
        // An empty list returns before any database search.
        if (binaries.isEmpty()) {
            return;
        }
        // One search covers the whole list.
        Set<String> recorded = binariesDbService.search(ChecksumType.sha1.name(), binaries.stream().map(BinaryElement::getSha1).toList())
                .stream().map(BinaryElement::getSha1).collect(Collectors.toSet());
        binaries.stream()
                .filter(binary -> !recorded.contains(binary.getSha1()) && firstProvider().exists(binary.getSha1()))
                .forEach(binary -> addBinaryRecord(Map.of(), binary.getSha1(), binary.getSha2(), "multipart upload cleanup", 0));
    }

    /**
     * Marks the multipart uploads being completed as retryable errors, stops their executors, then tears the tenants'
     * chains down when the Spring context closes.
     */
    public void close() {
        multipartUpload.onContextDestroyed();
        // shutdownNow interrupts completion tasks that are still running and drops queued ones.
        multipartUploadCompleteExecutor.shutdownNow();
        multipartUploadHeartbeatExecutor.shutdownNow();
        // Only managers that have been built are destroyed, after both executors have been told to
        // stop.
        managers.asMap().values().forEach(BinaryProviderManager::destroy);
    }
}
