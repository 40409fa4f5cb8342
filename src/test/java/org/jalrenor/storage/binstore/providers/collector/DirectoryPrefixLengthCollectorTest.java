package org.jalrenor.storage.binstore.providers.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jalrenor.storage.binstore.manager.BinaryProviderManagerImpl;
import org.jalrenor.storage.binstore.manager.TestChains;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The collector checks that every provider in the chain uses the same directory prefix length.
 */
class DirectoryPrefixLengthCollectorTest {

    @TempDir
    Path dir;
    final List<String> reports = new ArrayList<>();

    @Test
    void consistentLengthsPass() throws Exception {
        BinaryProviderManagerImpl manager = TestChains.build("<config version=\"1\"><chain template=\"cache-fs\"/></config>", dir);
        DirectoryPrefixLengthCollector collector = new DirectoryPrefixLengthCollector(manager.getFirstBinaryProvider());
        assertTrue(collector.validate(reports::add));
        // The cache-fs template gives every provider a prefix length of 2.
        assertEquals(2, collector.getDirsPrefixLength());
        assertTrue(reports.isEmpty());
        manager.destroy();
    }

    @Test
    void differentLengthsAreReported() throws Exception {
        BinaryProviderManagerImpl manager = TestChains.build("""
                <config version="1">
                    <chain template="cache-fs"/>
                    <provider id="file-system" type="file-system"><folderPrefixLength>3</folderPrefixLength></provider>
                </config>""", dir);
        // Confirms the override took effect: a file's parent folder name has 3 characters.
        assertEquals(3, manager.getFileBinaryProvider().getFile("0123456789").getParentFile().getName().length());
        DirectoryPrefixLengthCollector collector = new DirectoryPrefixLengthCollector(manager.getFirstBinaryProvider());
        assertFalse(collector.validate(reports::add));
        // Disagreeing lengths give -1, and the report names each provider with its length.
        assertEquals(-1, collector.getDirsPrefixLength());
        assertTrue(reports.getFirst().contains("provider cache-fs has 2 chars; provider file-system has 3 chars"), reports.getFirst());
        manager.destroy();
    }
}
