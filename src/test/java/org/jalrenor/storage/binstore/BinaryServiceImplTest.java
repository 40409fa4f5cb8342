package org.jalrenor.storage.binstore;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;
import org.jalrenor.storage.binstore.db.dao.RemoteBinaryTaskDao;
import org.jalrenor.storage.binstore.ifc.ClusterNode;
import org.jalrenor.storage.binstore.ifc.model.BinariesDirInfo;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryTreeElement;
import org.jalrenor.storage.binstore.manager.BinaryProviderManager;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.CacheStorageInfoImpl;
import org.jalrenor.storage.binstore.providers.base.PersistedRemoteTask;
import org.jalrenor.storage.binstore.quota.BinaryStoreTempFolderType;
import org.jalrenor.storage.binstore.quota.TempFolderQuotaService;
import org.jalrenor.storage.binstore.service.BinariesDbService;
import org.jalrenor.storage.binstore.tenants.StorageTenantService;
import org.jalrenor.storage.binstore.utils.TmpFileHelper;
import org.jalrenor.storage.common.prune.PruneRequestModel;
import org.jalrenor.storage.common.prune.PruneStatusReport;
import org.jalrenor.storage.config.BinaryStoreConfigService;
import org.jalrenor.storage.config.BinaryStoreConstValues;
import org.jalrenor.storage.example.BinaryStoreExampleHost;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.jalrenor.storage.binstore.manager.TestChains.put;
import static org.jalrenor.storage.binstore.manager.TestChains.request;
import static org.jalrenor.storage.binstore.manager.TestChains.sha1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The binary service in the Spring context as the example host builds it, on Derby and a cache-fs chain.
 */
class BinaryServiceImplTest {

    @TempDir
    static Path dataDir;
    private static AnnotationConfigApplicationContext context;
    private static InternalBinaryService service;

    @BeforeAll
    static void start() throws Exception {
        // The config file has to exist before the host starts, because the context reads its chain
        // from the data dir when it starts.
        Files.writeString(dataDir.resolve("binarystore.xml"), """
                <config version="1"><chain template="cache-fs"/>
                <provider id="cache-fs"><cacheSyncQuietPeriod>0</cacheSyncQuietPeriod></provider></config>""");
        // One context is shared by every test in the class, so each test leaves behind the records
        // and files it made.
        context = BinaryStoreExampleHost.start(dataDir.toFile());
        service = context.getBean(InternalBinaryService.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    /** Puts a binary in the file-system provider's layout and returns its sha1. */
    private static String store(String content) throws Exception {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        String sha1 = sha1(bytes);
        // This follows the file-system layout of filestore/<first two hex chars>/<sha1>. For
        // example, a sha1 of "ab12…" is stored as filestore/ab/ab12….
        put(new File(dataDir.toFile(), "filestore/" + sha1.substring(0, 2) + "/" + sha1), bytes);
        return sha1;
    }

    @Test
    void startsOnTheConfiguredChain() {
        BinaryProviderManager manager = service.getBinaryProviderManager();
        assertEquals(List.of("cache-fs", "file-system"),
                manager.getBinaryProviders().stream().map(BinaryProviderBase::getType).toList());
        assertInstanceOf(CacheStorageInfoImpl.class, service.getStorageInfoSummary());
        BinariesDirInfo dirInfo = service.getBinariesDirInfo();
        BinaryTreeElement<Map<String, String>> first = dirInfo.getProviders();
        assertEquals("cache-fs", first.getData().get("type"));
        assertEquals("file-system", first.getNextBinaryTreeElement().getData().get("type"));
    }

    @Test
    void recordsBinariesAndTheirMissingSha2() throws Exception {
        String sha1 = store("recorded from the chain");
        // The record is built from the stored content. "recorded from the chain" is 23 UTF-8
        // bytes, the sha2 is 64 hex chars and the md5 is 32.
        BinaryElement added = service.addBinaryRecord(Map.of(), sha1, null, "file-system", 0);
        assertEquals(23, added.getLength());
        assertEquals(64, added.getSha2().length());
        assertEquals(32, added.getMd5().length());

        File file = dataDir.resolve("upload.bin").toFile();
        Files.writeString(file.toPath(), "recorded from a file");
        String fileSha1 = sha1(Files.readAllBytes(file.toPath()));
        // "recorded from a file" is 20 bytes. The length comes from the file at that path.
        assertEquals(20, service.insertRecordInDb(fileSha1, null, file.getPath(), 0).getLength());
        assertTrue(service.findAllBinaries().stream().map(BinaryElement::getSha1).toList().containsAll(List.of(sha1, fileSha1)));

        BinariesDbService db = context.getBean(BinariesDbService.class);
        // This is a well-formed sha1 with no sha2. The count of 1 holds only because records added
        // through the service always carry a sha2.
        String noSha2 = "1".repeat(40);
        db.insertRecordInDb(noSha2, null, null, 5);
        assertEquals(1, service.getSha1ForMissingSha2Count());
        assertEquals(List.of(noSha2), service.getSha1ForMissingSha2(0, 10));
        assertTrue(service.updateSha2ForSha1(noSha2, "2".repeat(64)));
        assertEquals(0, service.getSha1ForMissingSha2Count());
        // It is removed so that the missing-sha2 count stays 0 for any later test in the shared
        // context.
        db.deleteEntry(noSha2);
    }

    @Test
    void refusesUnknownAndMalformedBinaries() {
        // This sha1 is well formed, but nothing is stored under it, so each call answers "absent"
        // instead of throwing.
        String unknown = "f".repeat(40);
        assertNull(service.addBinaryRecord(Map.of(), unknown, null, "file-system", 0));
        assertFalse(service.isFileExist(Map.of(), unknown));
        assertFalse(service.deleteBinary(unknown));
        File file = dataDir.resolve("malformed.bin").toFile();
        assertThrows(IllegalArgumentException.class, () -> {
            Files.writeString(file.toPath(), "x");
            // Only the malformed sha1 is rejected; the file itself exists.
            service.insertRecordInDb("not-a-sha1", null, file.getPath(), 0);
        });
    }

    @Test
    void deletesABinaryFromTheChainAndTheRecords() throws Exception {
        String sha1 = store("to be deleted");
        service.addBinaryRecord(Map.of(), sha1, null, "file-system", 0);
        assertTrue(service.isFileExist(Map.of(), sha1));
        assertTrue(service.deleteBinary(sha1));
        assertFalse(service.isFileExist(Map.of(), sha1));
        assertTrue(service.findAllBinaries().stream().noneMatch(binary -> binary.getSha1().equals(sha1)));
    }

    @Test
    void prunesStoredFilesThatNoRecordNames() throws Exception {
        String recorded = store("pruned? no, recorded");
        service.addBinaryRecord(Map.of(), recorded, null, "file-system", 0);
        String orphan = store("orphan");

        // Prune accepts a null request. Other tests also store files without records, so only
        // lower bounds hold: at least 1 file, and at least the 6 bytes of "orphan".
        PruneStatusReport report = service.prune(null);
        assertTrue(report.getFilesRemoved() >= 1 && report.getBytesRemoved() >= 6);
        assertFalse(service.isFileExist(Map.of(), orphan));
        assertTrue(service.isFileExist(Map.of(), recorded));

        // The first prune left nothing to remove, so the second finds no files and reports no
        // errors.
        PruneStatusReport nothingLeft = service.prune(PruneRequestModel.builder().build());
        assertEquals(0, nothingLeft.getFilesRemoved());
        assertTrue(nothingLeft.getErrors().isEmpty());
    }

    @Test
    void optimizesAndAnswersForTheChain() {
        StorageTenantService tenants = context.getBean(StorageTenantService.class);
        // The flag is set first so the test can show that tryToOptimize clears it.
        tenants.setNeedOptimization(true);
        service.tryToOptimize();
        assertFalse(tenants.isNeedOptimization());

        assertFalse(service.isCloudProviderSupportingRedirectionConfigured());
        assertFalse(service.canCloudProviderGenerateRedirection());
        assertFalse(service.isFederatedV2Activated());
        assertFalse(service.isRtfsEnabled());
    }

    @Test
    void answersWhichProvidersHoldABinary() throws Exception {
        String sha1 = store("held by file-system only");
        // store writes only into filestore, so the cache layer does not hold the binary. The map
        // is keyed by provider type.
        assertEquals(Map.of("cache-fs", false, "file-system", true), service.isFileRestoredFromColdStorage(request(sha1)));
    }

    @Test
    void queuesRemoteTasksAndFreesThoseOfGoneNodes() throws Exception {
        PersistedTaskManagerImpl taskManager = new PersistedTaskManagerImpl(context.getBean(RemoteBinaryTaskDao.class), service);
        String sha1 = "a".repeat(40);
        taskManager.put(PersistedRemoteTask.builder().id(1).sha1(sha1).repoKey("repo").remoteUrl("http://remote").build());
        assertEquals(1, taskManager.getTasks(sha1).size());

        // This is the live-node list the allocation checks use when deciding whether a task's node
        // is gone.
        service.clusterTopologyChanged(List.of(node("example-host"), node("other")));
        List<PersistedRemoteTask> batch = taskManager.getTasks(10, 3, Duration.ZERO, 2, 60_000);
        assertEquals(List.of(sha1), batch.stream().map(PersistedRemoteTask::getSha1).toList());
        // The first call allocated the task to this node and it has not expired, so a second call
        // gets nothing.
        assertTrue(taskManager.getTasks(10, 3, Duration.ZERO, 2, 60_000).isEmpty(), "allocated to this node");

        // After updateError, the service's own batch returns the task again.
        taskManager.updateError(batch.get(0));
        assertEquals(1, service.getRemoteTasksBatch(10, 3, Duration.ZERO, 2, 60_000).size());
        taskManager.delete(batch.get(0));
        assertTrue(service.getTasksBySha1(sha1).isEmpty());
    }

    private static ClusterNode node(String id) {
        return new ClusterNode() {
            @Override
            public String getNodeId() {
                return id;
            }

            @Override
            public String getUrl() {
                return "http://" + id;
            }
        };
    }

    @Test
    void reportsMetrics() throws Exception {
        String sha1 = store("counted");
        service.addBinaryRecord(Map.of(), sha1, null, "file-system", 0);
        // Only unlabelled metrics are kept. The merge function keeps the first value, because
        // toMap throws on a duplicate name.
        Map<String, Double> metrics = context.getBean("binaryServiceMetricsProvider", MetricProvider.class).collect().stream()
                .filter(metric -> metric.getLabels().isEmpty())
                .collect(Collectors.toMap(Metric::getName, Metric::getValue, (a, b) -> a));
        assertEquals((double) service.findAllBinaries().size(), metrics.get("binaries_count"));
        // The 7 bytes of "counted" are stored, so the size is at least that.
        assertTrue(metrics.get("storage_size") >= 7);
        assertTrue(metrics.containsKey("temp_folder_quota_bytes"));
        assertTrue(service.collectMetrics().stream().anyMatch(metric -> metric.getName().equals("cache_evicted")));
    }

    @Test
    void reportsTempAllocationsPastTheQuota() {
        BinaryStoreConfigService host = context.getBean(BinaryStoreConfigService.class);
        // The proxy answers 5000 for the temp-folder quota key and passes every other call to the
        // host config.
        InvocationHandler quotaOf5000 = (proxy, method, args) -> args != null
                && args[0] == BinaryStoreConstValues.tempFolderMaxQuotaBytes ? 5000L : method.invoke(host, args);
        // Starting a second host replaces the static quota tracker. The finally block restores it
        // so the shared context keeps its own tracker.
        TempFolderQuotaService previous = TmpFileHelper.getQuotaTracker();
        try (AnnotationConfigApplicationContext limited = BinaryStoreExampleHost.start((BinaryStoreConfigService)
                Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{BinaryStoreConfigService.class}, quotaOf5000))) {
            // 6000 bytes is past the 5000-byte quota, which the exceeded metric must report.
            TmpFileHelper.getQuotaTracker().allocate(BinaryStoreTempFolderType.CACHE_FS, new File("past-quota"), 6000);
            assertTrue(limited.getBean(InternalBinaryService.class).collectMetrics().stream().anyMatch(metric ->
                    metric.getName().equals("temp_folder_quota_exceeded") && metric.getValue() > 0));
        } finally {
            TmpFileHelper.setQuotaTracker(previous);
        }
    }
}
