package org.jalrenor.storage.binstore.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import org.jalrenor.storage.binstore.config.model.ChainMetaData;
import org.jalrenor.storage.binstore.config.model.Config;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.jalrenor.storage.binstore.ifc.BinaryProviderConfig;
import org.junit.jupiter.api.Test;

class ConfigurableBinaryProviderManagerTest {

    /**
     * "/data" is the base data dir that ${baseDataDir} expands to.
     */
    private static final BinaryProviderConfig DEFAULTS = new BinaryProviderConfig(new File("/data"));

    @Test
    void templateChainWithOverriddenParam() throws IOException {
        // The template expands to cache-fs followed by file-system. The provider element overrides
        // only maxCacheSize; every other param keeps its template default.
        ChainMetaData chain = build("""
                <config version="1">
                    <chain template="cache-fs"/>
                    <provider id="cache-fs" type="cache-fs"><maxCacheSize>1000</maxCacheSize></provider>
                </config>""");

        List<ProviderMetaData> providers = chain.getProviderMetaDataList();
        assertEquals(List.of("cache-fs", "file-system"), providers.stream().map(ProviderMetaData::getType).toList());
        assertEquals("1000", providers.get(0).getParamValue("maxCacheSize"));
        assertEquals("cache", providers.get(0).getParamValue("cacheProviderDir"));
        assertEquals("filestore", providers.get(1).getParamValue("fileStoreDir"));
    }

    @Test
    void spelledChainIsTakenAsIs() throws IOException {
        // A chain spelled out with providers gets no template expansion, so it has exactly the
        // providers listed.
        ChainMetaData chain = build("""
                <config version="1">
                    <chain>
                        <provider id="file-system" type="file-system">
                            <fileStoreDir>${baseDataDir}/binaries</fileStoreDir>
                        </provider>
                    </chain>
                </config>""");

        List<ProviderMetaData> providers = chain.getProviderMetaDataList();
        assertEquals(1, providers.size());
        assertEquals("file-system", providers.get(0).getType());
        // The placeholder becomes the absolute path of the base dir, with the rest of the value
        // appended.
        assertEquals(new File("/data").getAbsolutePath() + "/binaries", providers.get(0).getParamValue("fileStoreDir"));
    }

    @Test
    void unknownTemplateFails() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> build("<config version=\"1\"><chain template=\"no-such\"/></config>"));
        // The error message has to name the unknown template.
        assertTrue(e.getMessage().contains("no-such"), e.getMessage());
    }

    private static ChainMetaData build(String xml) throws IOException {
        Config config = BinaryProviderConfigBuilder.loadConfig(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return ConfigurableBinaryProviderManager.buildByConfig(config, DEFAULTS, Optional.empty(), false);
    }
}
