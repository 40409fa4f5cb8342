package org.jalrenor.storage.binstore.providers;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.binstore.cleanup.PreTempDirCleanupRunnable;
import org.jalrenor.storage.binstore.common.BinaryElementImpl;
import org.jalrenor.storage.binstore.exceptions.BinaryStorageException;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.StorageInfo;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.utils.FileBinaryProviderUtil;

/**
 * Base of the providers that keep binaries in a local directory: each binary at
 * {@code <binariesDir>/<first chars of its sha1>/<sha1>} (2 chars unless {@value #FOLDER_PREFIX_LENGTH_PARAM} says
 * otherwise), temp files in {@code <binariesDir>/_pre}. A relative directory param is resolved against the base data
 * directory of the binary provider config. At start, temp files older than {@value #TEMP_CLEANUP_CUTOFF_PARAM} seconds
 * (default a day) are deleted.
 */
@Slf4j
public abstract class FileBinaryProviderBase extends BinaryProviderBase implements FileBinaryProvider {

    public static final String TEMP_DIR_NAME = "_pre";
    public static final String TEMP_FILE_PREFIX = "dbRecord";
    public static final String TEMP_CLEANUP_CUTOFF_PARAM = "tempFilesCleanupCutoffSeconds";
    public static final long DEFAULT_TEMP_CLEANUP_CUTOFF_SECONDS = 24 * 60 * 60L;
    public static final int DEFAULT_FOLDER_PREFIX_LENGTH = 2;
    private static final Pattern SHA1_NAME = Pattern.compile("[A-Za-z0-9]+");

    private final StorageInfoProvider storageInfoProvider = new StorageInfoProviderImpl();
    private File binariesDir;
    private File tempDir;
    private int folderPrefixLength;

    /**
     * @return the param naming the binaries directory
     */
    protected abstract String getBinariesDirParamName();

    /**
     * @return the binaries directory, relative to the base data directory, when the param is absent
     */
    protected abstract String getDefaultBinariesDirName();

    @Override
    public void initialize() {
        super.initialize();
        String dirName = getParam(getBinariesDirParamName());
        File dir = new File(dirName == null || dirName.isBlank() ? getDefaultBinariesDirName() : dirName.trim());
        binariesDir = dir.isAbsolute() ? dir : new File(getCallback().getBinaryProviderConfig().getBaseDataDir(), dir.getPath());
        tempDir = new File(binariesDir, TEMP_DIR_NAME);
        folderPrefixLength = getFolderPrefixLength().orElseThrow();
        if (folderPrefixLength < 1 || folderPrefixLength > 40) {
            throw new IllegalArgumentException("Provider " + getId() + ": " + FOLDER_PREFIX_LENGTH_PARAM + " must be 1 to 40, not " + folderPrefixLength);
        }
        if (!FileBinaryProviderUtil.isDirReadable(binariesDir) || !FileBinaryProviderUtil.isDirReadable(tempDir)
                || !FileBinaryProviderUtil.isDirWriteable(binariesDir) || !FileBinaryProviderUtil.isDirWriteable(tempDir)) {
            throw new IllegalStateException("Provider " + getId() + " cannot use its directory " + binariesDir.getAbsolutePath());
        }
        long cutoffSeconds = getLongParam(TEMP_CLEANUP_CUTOFF_PARAM, DEFAULT_TEMP_CLEANUP_CUTOFF_SECONDS);
        new PreTempDirCleanupRunnable(tempDir, cutoffSeconds, TEMP_FILE_PREFIX).run();
        log.info("Provider {} ({}) keeps its binaries in {}", getId(), getType(), binariesDir.getAbsolutePath());
    }

    /**
     * @return the length of the folder names: the {@value #FOLDER_PREFIX_LENGTH_PARAM} param, else 2
     */
    @Override
    public Optional<Integer> getFolderPrefixLength() {
        return super.getFolderPrefixLength().or(() -> Optional.of(DEFAULT_FOLDER_PREFIX_LENGTH));
    }

    @Override
    @Nonnull
    public File getBinariesDir() {
        return binariesDir;
    }

    /**
     * @throws IllegalArgumentException if the sha1 is not made of letters and digits or shorter than the folder names
     */
    @Override
    @Nonnull
    public File getFile(String sha1) {
        if (sha1 == null || sha1.length() < folderPrefixLength || !SHA1_NAME.matcher(sha1).matches()) {
            throw new IllegalArgumentException("Not a binary checksum: '" + sha1 + "'");
        }
        return new File(new File(binariesDir, sha1.substring(0, folderPrefixLength)), sha1);
    }

    /**
     * @return a new empty file in the {@code _pre} directory, named {@value #TEMP_FILE_PREFIX} + the given prefix + a random part
     * @throws BinaryStorageException if it cannot be created, e.g. when the prefix holds a path separator
     */
    @Override
    @Nonnull
    public File createTempFile(@Nullable String prefix) {
        try {
            Files.createDirectories(tempDir.toPath());
            return File.createTempFile(TEMP_FILE_PREFIX + (prefix == null ? "" : prefix), null, tempDir);
        } catch (IOException e) {
            throw new BinaryStorageException("Provider " + getId() + " could not create a temp file in " + tempDir, e);
        }
    }

    @Override
    public boolean isFileExists(String sha1) {
        return getFile(sha1).exists();
    }

    @Override
    public boolean isAccessible(Map<String, String> requestHeaders) {
        return true;
    }

    @Override
    public boolean isAccessibleShallow() {
        return true;
    }

    @Override
    @Nonnull
    public InputStream getStream(BinaryElementRequest request) {
        InputStream stream = openLocal(request.getSha1());
        return stream != null ? stream : super.getStream(request);
    }

    /**
     * @return this provider's file of the binary opened, or null when it has none
     */
    @Nullable
    protected InputStream openLocal(String sha1) {
        File file = getFile(sha1);
        if (file.exists()) {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                log.debug("Binary {} went away from {} while opening it", sha1, getId());
            }
        }
        return null;
    }

    @Override
    public boolean exists(String sha1) {
        return isFileExists(sha1) || super.exists(sha1);
    }

    @Override
    public boolean delete(String sha1) {
        boolean deletedHere = deleteLocal(sha1);
        return super.delete(sha1) && deletedHere;
    }

    /**
     * Deletes this provider's file of the binary.
     *
     * @return false if the file exists and could not be deleted
     */
    protected boolean deleteLocal(String sha1) {
        try {
            Files.deleteIfExists(getFile(sha1).toPath());
            return true;
        } catch (IOException e) {
            log.warn("Provider {} could not delete binary {}: {}", getId(), sha1, e.getMessage());
            getCallback().notifyError(getId(), "Could not delete binary " + sha1, e);
            return false;
        }
    }

    @Override
    @Nonnull
    public StorageInfo getStorageInfo() {
        return storageInfoProvider.provide(binariesDir);
    }

    @Override
    protected void addDisplayableProperties(Map<String, String> properties) {
        properties.put("binariesDir", binariesDir.getAbsolutePath());
    }

    /**
     * Writes a {@link BinaryElementImpl} (sha1 and length) for each binary file, the {@code _pre} directory left out,
     * in name order, after the skipped ones and without those newer than the given time.
     */
    @Override
    public void collectFiles(@Nullable String repoKey, @Nullable Map<String, String> requestHeaders, ObjectOutputStream out) {
        int toSkip = getSkipBlobsCount(requestHeaders);
        long newerThanMillis = getSkipBlobsNewerThan(requestHeaders) * 1000L;
        File[] folders = binariesDir.listFiles(folder -> folder.isDirectory() && !TEMP_DIR_NAME.equals(folder.getName()));
        try {
            for (File folder : sorted(folders)) {
                for (File file : sorted(folder.listFiles(File::isFile))) {
                    if (newerThanMillis > 0 && file.lastModified() > newerThanMillis) {
                        continue;
                    }
                    if (toSkip > 0) {
                        toSkip--;
                        continue;
                    }
                    out.writeObject(new BinaryElementImpl(file.getName(), null, null, file.length()));
                }
            }
            out.flush();
        } catch (IOException e) {
            throw new BinaryStorageException("Provider " + getId() + " failed to collect its files", e);
        }
    }

    private static File[] sorted(@Nullable File[] files) {
        File[] result = files == null ? new File[0] : files;
        Arrays.sort(result, Comparator.comparing(File::getName));
        return result;
    }
}
