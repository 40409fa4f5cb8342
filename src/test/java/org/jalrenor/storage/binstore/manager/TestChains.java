package org.jalrenor.storage.binstore.manager;

import com.google.common.hash.Hashing;

import io.opentracing.util.GlobalTracer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import org.jalrenor.storage.binstore.concurrent.BinaryStoreExecutorFactoryImpl;
import org.jalrenor.storage.binstore.config.BinaryProviderConfigBuilder;
import org.jalrenor.storage.binstore.config.ConfigurableBinaryProviderManager;
import org.jalrenor.storage.binstore.ifc.BinaryProviderConfig;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistryFactoryImpl;
import org.jalrenor.storage.binstore.metrics.ThreadPoolMetricsCollector;
import org.jalrenor.storage.binstore.providers.cachefs.SingleTenantCacheManager;
import org.jalrenor.storage.binstore.tenants.SingleStorageTenantServiceImpl;
import org.jalrenor.storage.binstore.tenants.StorageTenantService;
import org.jalrenor.storage.opentracing.legacy.BinaryStoreLegacyTracer;

/**
 * Builds a tenant's chain as the binary service does: a binarystore XML over the default templates, data under a folder.
 */
public final class TestChains {

    /**
     * Static helpers only; no instances.
     */
    private TestChains() {
    }

    public static BinaryProviderManagerImpl build(String xml, Path baseDataDir) throws IOException {
        // With no tenant service given, the single-tenant one is used.
        return build(xml, baseDataDir, new SingleStorageTenantServiceImpl());
    }

    public static BinaryProviderManagerImpl build(String xml, Path baseDataDir, StorageTenantService tenantService) throws IOException {
        // Defaults are rooted at baseDataDir. The file-system provider stores under
        // baseDataDir/filestore, as the tests check.
        BinaryProviderConfig defaults = new BinaryProviderConfig(baseDataDir.toFile());
        return new BinaryProviderManagerImpl(
                ConfigurableBinaryProviderManager.buildByConfig(
                        BinaryProviderConfigBuilder.loadConfig(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))),
                        defaults, Optional.empty(), false),
                defaults, new StorageMetricRegistryFactoryImpl(), tenantService, new SingleTenantCacheManager(),
                new BinaryStoreExecutorFactoryImpl(new ThreadPoolMetricsCollector(), new BinaryStoreLegacyTracer(GlobalTracer.get())),
                SingleStorageTenantServiceImpl.SINGLE_TENANT);
    }

    public static String sha1(byte[] content) {
        // Lower-case hex, 40 chars, the form the providers use for file names.
        return Hashing.sha1().hashBytes(content).toString();
    }

    /** Puts the content in place of the binary of the sha1 in a file provider's layout. */
    public static void put(File file, byte[] content) throws IOException {
        // The 2-char folder may not exist yet. Files.write then replaces any file already there.
        Files.createDirectories(file.toPath().getParent());
        Files.write(file.toPath(), content);
    }

    public static BinaryElementRequest request(String sha1) {
        // A request with an empty, immutable map of extra values.
        return new BinaryElementRequest(sha1, Map.of());
    }
}
