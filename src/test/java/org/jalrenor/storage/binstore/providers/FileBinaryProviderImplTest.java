package org.jalrenor.storage.binstore.providers;

import static org.jalrenor.storage.binstore.manager.TestChains.put;
import static org.jalrenor.storage.binstore.manager.TestChains.request;
import static org.jalrenor.storage.binstore.manager.TestChains.sha1;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jalrenor.storage.binstore.common.BinaryElementImpl;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.manager.BinaryProviderManagerImpl;
import org.jalrenor.storage.binstore.manager.TestChains;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileBinaryProviderImplTest {

    private static final String FILE_SYSTEM = "<config version=\"1\"><chain template=\"file-system\"/></config>";

    @TempDir
    Path dir;

    @Test
    void existsReadAndDeleteOfStoredBinary() throws Exception {
        FileBinaryProvider fs = TestChains.build(FILE_SYSTEM, dir).getFileBinaryProvider();
        byte[] content = "some binary".getBytes(StandardCharsets.UTF_8);
        String sha1 = sha1(content);
        // Layout: filestore/<first 2 chars of sha1>/<sha1>.
        assertEquals(dir.resolve("filestore").resolve(sha1.substring(0, 2)).resolve(sha1).toFile(), fs.getFile(sha1));
        put(fs.getFile(sha1), content);

        assertTrue(fs.exists(sha1));
        try (InputStream in = fs.getStream(request(sha1))) {
            assertArrayEquals(content, in.readAllBytes());
        }
        assertTrue(fs.delete(sha1));
        assertFalse(fs.exists(sha1));
        // After a delete, reading fails with not-found instead of giving an empty stream.
        assertThrows(BinaryNotFoundException.class, () -> fs.getStream(request(sha1)));
    }

    @Test
    void staleTempFileIsCleanedAtStartFreshOneStays() throws Exception {
        File pre = dir.resolve("filestore").resolve("_pre").toFile();
        File stale = new File(pre, "dbRecord1.tmp");
        File fresh = new File(pre, "dbRecord2.tmp");
        put(stale, new byte[10]);
        put(fresh, new byte[10]);
        // Startup cleanup removes the two-day-old temp file and keeps the one just written.
        assertTrue(stale.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2)));

        FileBinaryProvider fs = TestChains.build(FILE_SYSTEM, dir).getFileBinaryProvider();

        assertFalse(stale.exists());
        assertTrue(fresh.exists());
        // New temp files go into the same _pre folder that is cleaned at start.
        assertEquals(pre, fs.createTempFile("_trace").getParentFile());
    }

    @Test
    void collectFilesWritesStoredBinariesOnly() throws Exception {
        BinaryProviderManagerImpl manager = TestChains.build(FILE_SYSTEM, dir);
        FileBinaryProvider fs = manager.getFileBinaryProvider();
        put(fs.getFile(sha1(new byte[3])), new byte[3]);
        put(fs.getFile(sha1(new byte[5])), new byte[5]);
        // A temp file under _pre must not be collected: only the two stored binaries are written.
        fs.createTempFile(null);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            fs.collectFiles(null, Map.of(), out);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            BinaryElementImpl first = (BinaryElementImpl) in.readObject();
            BinaryElementImpl second = (BinaryElementImpl) in.readObject();
            // 3 + 5 = 8 bytes, in whatever order the files are walked.
            assertEquals(8, first.getLength() + second.getLength());
            assertTrue(fs.exists(first.getSha1()) && fs.exists(second.getSha1()));
            // Nothing follows the two elements.
            assertThrows(EOFException.class, in::readObject);
        }
        // The file-system template puts file-system first in the chain.
        assertEquals("file-system", manager.getBinaryProvidersInfo().getData().getProperties().get("type"));
    }
}
