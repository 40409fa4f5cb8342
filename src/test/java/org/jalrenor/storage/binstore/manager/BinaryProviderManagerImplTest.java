package org.jalrenor.storage.binstore.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.jalrenor.storage.binstore.providers.FileBinaryProviderImpl;
import org.jalrenor.storage.binstore.providers.cachefs.FileCacheProvider;
import org.jalrenor.storage.binstore.tenants.SingleStorageTenantServiceImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BinaryProviderManagerImplTest {

    @TempDir
    Path dir;

    @Test
    void unknownProviderTypeIsRejected() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> TestChains.build(
                "<config version=\"1\"><chain><provider id=\"x\" type=\"no-such\"/></chain></config>", dir));
        assertTrue(e.getMessage().contains("no-such") && e.getMessage().contains("cache-fs"), e.getMessage());
    }

    @Test
    void chainInfoParamsAndErrors() throws Exception {
        SingleStorageTenantServiceImpl tenants = new SingleStorageTenantServiceImpl();
        BinaryProviderManagerImpl manager = TestChains.build("""
                <config version="1">
                    <chain template="cache-fs"/>
                    <provider id="file-system" type="file-system"><token>s3cr3t</token><maxRetry>7</maxRetry></provider>
                </config>""", dir, tenants);
        assertEquals(Map.of("file-system", FileBinaryProviderImpl.class, "cache-fs", FileCacheProvider.class), manager.getBinaryProvidersMap());

        var first = manager.getBinaryProvidersInfo();
        var second = first.getNextBinaryTreeElement().getData().getProperties();
        assertEquals("cache-fs", first.getData().getProperties().get("type"));
        assertEquals("file-system", second.get("id"));
        assertEquals(dir.resolve("filestore").toString(), second.get("binariesDir"));
        assertFalse(second.containsKey("token"));
        assertEquals(7, manager.getMaxRetryParam());

        TenantChain chain = manager.createTenantChain();
        assertSame(manager.getFirstBinaryProvider(), chain.getFirstBinaryProvider());
        assertSame(manager.getBinaryProviders().get(1), chain.getFileBinaryProvider());

        manager.notifyError("file-system", "disk gone", null);
        assertTrue(tenants.isNeedOptimization());
        assertEquals(1, tenants.getErrors().size());
        manager.destroy();
    }
}
