package org.jalrenor.storage.binstore.cleanup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PreTempDirCleanupRunnableTest {

    @TempDir
    Path tempDir;

    @Test
    void deletesOnlyOldFilesWithThePrefix() throws IOException {
        long anHourAgo = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1);
        file("dbRecord_old", anHourAgo);
        file("dbRecord_new", System.currentTimeMillis());
        file("other_old", anHourAgo);
        Files.createDirectory(tempDir.resolve("dbRecord_dir")).toFile().setLastModified(anHourAgo);

        new PreTempDirCleanupRunnable(tempDir.toFile(), TimeUnit.MINUTES.toSeconds(10), "dbRecord").run();

        assertEquals(Set.of("dbRecord_new", "other_old", "dbRecord_dir"), names());
    }

    @Test
    void missingDirIsLeftAlone() {
        File missing = tempDir.resolve("missing").toFile();
        new PreTempDirCleanupRunnable(missing, 0, "dbRecord").run();
        assertFalse(missing.exists());
    }

    private void file(String name, long lastModified) throws IOException {
        File file = Files.writeString(tempDir.resolve(name), "content").toFile();
        if (!file.setLastModified(lastModified)) {
            throw new IOException("cannot set the time of " + file);
        }
    }

    private Set<String> names() throws IOException {
        try (Stream<Path> files = Files.list(tempDir)) {
            return files.map(path -> path.getFileName().toString()).collect(Collectors.toSet());
        }
    }
}
