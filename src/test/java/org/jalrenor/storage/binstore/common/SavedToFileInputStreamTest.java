package org.jalrenor.storage.binstore.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Random;

import org.jalrenor.storage.binstore.metrics.StorageMetricRegistryImpl;
import org.jalrenor.storage.binstore.quota.BinaryStoreTempFolderType;
import org.jalrenor.storage.binstore.quota.TempFolderQuotaService;
import org.jalrenor.storage.binstore.quota.TempFolderQuotaTracker;
import org.jalrenor.storage.binstore.utils.Checksum;
import org.jalrenor.storage.binstore.utils.TmpFileHelper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SavedToFileInputStreamTest {

    private static final int SIZE = 20_000;

    @TempDir
    Path dir;
    final byte[] data = new byte[SIZE];
    File tempFile;
    TempFolderQuotaService previousTracker;
    // the quota is exactly the temp file's size: no more space while it is allocated
    final TempFolderQuotaTracker quota = new TempFolderQuotaTracker(SIZE, 0, new StorageMetricRegistryImpl());

    @BeforeEach
    void setUp() {
        new Random(7).nextBytes(data);
        // The temp file lives under a "_pre" directory, which must exist before the stream writes
        // to it.
        tempFile = dir.resolve("_pre").resolve("dbRecord1.tmp").toFile();
        assertTrue(tempFile.getParentFile().mkdirs());
        previousTracker = TmpFileHelper.getQuotaTracker();
        TmpFileHelper.setQuotaTracker(quota);
        // The whole quota is taken up front, so the tests can show when closing or moving hands it
        // back.
        quota.allocate(BinaryStoreTempFolderType.CACHE_FS, tempFile, SIZE);
        assertFalse(quota.isSpaceAvailable(1));
    }

    @AfterEach
    void tearDown() {
        TmpFileHelper.setQuotaTracker(previousTracker);
    }

    @Test
    void partlyReadStreamIsNotFullyReadAndItsTempFileIsDeleted() throws Exception {
        File destination = dir.resolve("aa").resolve("aa01").toFile();
        try (InputStream in = new SavedToFileInputStreamRwW(new ByteArrayInputStream(data), tempFile)) {
            SavedToFileInputStream stream = (SavedToFileInputStream) in;
            assertEquals(100, stream.read(new byte[100]));
            // Skipped bytes are read through and copied too: 100 + 5000 = 5100 bytes read and
            // written.
            assertEquals(5000, stream.skip(5000));
            assertEquals(5100, stream.getBytesRead());
            assertEquals(5100, tempFile.length());
            assertFalse(stream.getFullyRead());
            // A partial copy cannot be moved into the store.
            assertThrows(IOException.class, () -> stream.moveTempFileTo(destination));
        }
        // Closing a partly read stream deletes its temp file, moves nothing and frees its quota.
        assertFalse(tempFile.exists());
        assertFalse(destination.exists());
        assertTrue(quota.isSpaceAvailable(SIZE));
    }

    @Test
    void fullyReadStreamIsMovedToItsDestinationWithMatchingSha1() throws Exception {
        Checksum sha1 = Checksum.sha1();
        File destination = dir.resolve("aa").resolve("aa01").toFile();
        SavedToFileInputStream stream = new SavedToFileInputStream(new ByteArrayInputStream(data), tempFile);
        // The single-byte read path must feed the copy just as the array read does, or the moved
        // file would miss its first byte.
        byte[] first = {(byte) stream.read()};
        sha1.update(first, 0, 1);
        byte[] buffer = new byte[4096];
        for (int read; (read = stream.read(buffer, 0, buffer.length)) != -1; ) {
            sha1.update(buffer, 0, read);
        }
        assertTrue(stream.getFullyRead());
        stream.close();
        assertTrue(stream.isClosed());
        assertTrue(tempFile.exists(), "a complete copy is kept on close");
        // A kept copy still holds its quota until it is moved.
        assertFalse(quota.isSpaceAvailable(1));

        stream.moveTempFileTo(destination);
        assertFalse(tempFile.exists());
        assertArrayEquals(data, Files.readAllBytes(destination.toPath()));
        assertTrue(quota.isSpaceAvailable(SIZE));
        sha1.calc();
        // The checksum computed while reading must equal the JDK's SHA-1 of the same bytes.
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data)), sha1.getChecksum());
    }
}
