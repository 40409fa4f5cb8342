package org.jalrenor.storage.binstore.cleanup;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PreTempDirCleanupRunnableTest {

    @TempDir
    Path tempDir;

    @Test
    void deletesOnlyOldFilesWithThePrefix() throws Exception {
        // One hour is older than the 600 given to the runnable below.
        long anHourAgo = System.currentTimeMillis() - 3_600_000;
        for (String name : Set.of("dbRecord_old", "dbRecord_new", "other_old")) {
            Files.writeString(tempDir.resolve(name), name);
        }
        // This directory is old and carries the prefix, but it must survive because only regular
        // files are deleted.
        Files.createDirectory(tempDir.resolve("dbRecord_dir"));
        for (String name : Set.of("dbRecord_old", "other_old", "dbRecord_dir")) {
            assertTrue(tempDir.resolve(name).toFile().setLastModified(anHourAgo));
        }

        // A file goes only if it has the prefix and is old. That removes dbRecord_old but keeps
        // dbRecord_new and other_old.
        new PreTempDirCleanupRunnable(tempDir.toFile(), 600, "dbRecord").run();

        try (var files = Files.list(tempDir)) {
            assertEquals(Set.of("dbRecord_new", "other_old", "dbRecord_dir"),
                    files.map(path -> path.getFileName().toString()).collect(Collectors.toSet()));
        }
    }
}
