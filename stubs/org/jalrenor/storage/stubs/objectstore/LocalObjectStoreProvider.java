// Stand-in for an S3-like cloud object store (a bucket of objects keyed by sha1, with multipart uploads to
// pre-signed part URLs and signed download URLs), which can't be had here; written for this project. The bucket is a
// local folder, a part URL is a file: URL and a signed URL is the file: URL of the object.
package org.jalrenor.storage.stubs.objectstore;

import jakarta.annotation.Nonnull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.security.util.ULID;
import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.common.OutputStreamListener;
import org.jalrenor.storage.binstore.ifc.SignedUrl;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.providers.base.CloudBinaryProvider;
import org.jalrenor.storage.common.ChecksumType;
import org.jalrenor.storage.mpu.MultipartUploadInitiateResponse;
import org.jalrenor.storage.mpu.MultipartUploadInternal;
import org.jalrenor.storage.mpu.MultipartUploadParameters;
import org.jalrenor.storage.mpu.entity.MultipartUploadData;
import org.jalrenor.storage.mpu.entity.MultipartUploadTask;
import org.jalrenor.storage.mpu.exceptions.MultipartUploadException;

/**
 * The {@code local-object-store} provider. Params: {@value #BUCKET_NAME_PARAM} (the bucket folder, relative to the
 * base data directory, default {@value #DEFAULT_BUCKET_NAME}; created at start when missing),
 * {@code folderPrefixLength} (objects at {@code <bucket>/<first chars of sha1>/<sha1>} instead of
 * {@code <bucket>/<sha1>}), {@code enableSignedUrlRedirect} and {@value #SIGNED_URL_EXPIRY_PARAM} (default
 * {@value #DEFAULT_SIGNED_URL_EXPIRY_SECONDS}). An upload keeps its parts in {@code <bucket>/_pre_/<uploadId>.parts}
 * and its joined object at its temp path {@code _pre_/<uploadId>}.
 */
@Slf4j
@BinaryProviderClassInfo(nativeName = "local-object-store")
public class LocalObjectStoreProvider extends CloudBinaryProvider implements MultipartUploadInternal {

    public static final String BUCKET_NAME_PARAM = "bucketName";
    public static final String DEFAULT_BUCKET_NAME = "object-store";
    public static final String SIGNED_URL_EXPIRY_PARAM = "signedUrlExpirySeconds";
    public static final long DEFAULT_SIGNED_URL_EXPIRY_SECONDS = 30;
    private static final long STALE_UPLOAD_MILLIS = 24 * 60 * 60 * 1000L;
    private static final Pattern TEMP_PATH = Pattern.compile(Pattern.quote(TEMP_PREFIX) + "/[0-9A-Z]{26}");
    private static final Pattern PART_FILE = Pattern.compile("(\\d+)\\.part");

    private File bucket;

    @Override
    public void initialize() {
        super.initialize();
        String bucketName = getParam(BUCKET_NAME_PARAM);
        bucketName = bucketName == null || bucketName.isBlank() ? DEFAULT_BUCKET_NAME : bucketName.trim();
        if (!doesContainerExist(bucketName)) {
            createContainer(bucketName);
        }
        bucket = containerDir(bucketName);
        log.info("Provider {} ({}) keeps its objects in {}", getId(), getType(), bucket.getAbsolutePath());
    }

    private File containerDir(String container) {
        File dir = new File(container);
        return dir.isAbsolute() ? dir : new File(getCallback().getBinaryProviderConfig().getBaseDataDir(), container);
    }

    @Override
    public boolean doesContainerExist(String container) {
        return containerDir(container).isDirectory();
    }

    @Override
    public void createContainer(String container) {
        try {
            Files.createDirectories(containerDir(container).toPath().resolve(TEMP_PREFIX));
        } catch (IOException e) {
            throw new UncheckedIOException("Provider " + getId() + " could not create its bucket " + container, e);
        }
    }

    private File object(String sha1) {
        if (!ChecksumType.sha1.isValid(sha1)) {
            throw new IllegalArgumentException("Not a sha1: '" + sha1 + "'");
        }
        return getFolderPrefixLength().map(length -> new File(new File(bucket, sha1.substring(0, length)), sha1))
                .orElseGet(() -> new File(bucket, sha1));
    }

    @Override
    @Nonnull
    public InputStream getStream(BinaryElementRequest request) {
        try {
            return new FileInputStream(object(request.getSha1()));
        } catch (FileNotFoundException e) {
            return super.getStream(request);
        }
    }

    @Override
    public boolean exists(String sha1) {
        return object(sha1).isFile() || super.exists(sha1);
    }

    @Override
    public boolean delete(String sha1) {
        File object = object(sha1);
        return (!object.exists() || object.delete()) & super.delete(sha1);
    }

    @Override
    public boolean supportsRedirection() {
        return true;
    }

    @Override
    public boolean allowedRedirection() {
        return isAllowRedirects();
    }

    @Override
    protected boolean canGenerateRedirection(BinaryElementRequest request) {
        boolean internal = INTERNAL_SIGNED_URL_REDIRECT_USER_NAME.equals(
                request.getHeaders() == null ? null : request.getHeaders().get(BinaryElementHeaders.USERNAME.getHeaderName()));
        return !shouldBlockRedirection(internal, log) && object(request.getSha1()).isFile();
    }

    /**
     * @return the file: URL of the object, valid for {@value #SIGNED_URL_EXPIRY_PARAM} seconds; null when redirects are
     * not enabled or the bucket lacks the object
     */
    @Override
    public SignedUrl getSignedUrl(BinaryElement binary) {
        File object = object(binary.getSha1());
        if (shouldBlockRedirection(false, log) || !object.isFile()) {
            return null;
        }
        handleSignedUrlMetrics(object.length());
        long expirySeconds = getLongParam(SIGNED_URL_EXPIRY_PARAM, DEFAULT_SIGNED_URL_EXPIRY_SECONDS);
        // The URL is the object's file: URL and carries no signature, so it still works after the
        // expiry; an S3 presigned URL is refused once its expiry passes.
        return new SignedUrl(object.toURI().toString(), System.currentTimeMillis() + expirySeconds * 1000);
    }

    // Multipart upload

    @Override
    public boolean isMultipartUploadSupported() {
        return true;
    }

    @Override
    public MultipartUploadInitiateResponse initiateMultipartUpload(String repoKey, int partSizeMB) {
        String uploadId = ULID.random();
        String tempPath = TEMP_PREFIX + "/" + uploadId;
        try {
            Files.createDirectories(partsDir(uploadId, tempPath).toPath());
        } catch (IOException e) {
            throw new MultipartUploadException("Could not initiate a multipart upload for " + repoKey + ": " + e.getMessage(), 500);
        }
        return new MultipartUploadInitiateResponse(uploadId, tempPath);
    }

    private File tempObject(String tempPath) {
        if (tempPath == null || !TEMP_PATH.matcher(tempPath).matches()) {
            throw new MultipartUploadException("Not a multipart upload path of provider " + getId() + ": " + tempPath);
        }
        return new File(bucket, tempPath);
    }

    private File partsDir(String uploadId, String tempPath) {
        if (!(TEMP_PREFIX + "/" + uploadId).equals(tempPath)) {
            throw new MultipartUploadException("No multipart upload " + uploadId + " at " + tempPath, 404);
        }
        return new File(tempObject(tempPath).getPath() + ".parts");
    }

    /**
     * @return the file: URL the part is to be written to
     */
    @Override
    public String generateUploadUrl(String path, MultipartUploadParameters parameters) {
        File partsDir = partsDir(parameters.getUploadId(), path);
        if (!partsDir.isDirectory()) {
            throw new MultipartUploadException("No multipart upload " + parameters.getUploadId() + " in progress", 404);
        }
        // Only the lower bound is checked; S3 also refuses part numbers above 10,000.
        if (parameters.getPartNumber() < 1) {
            throw new MultipartUploadException("Part numbers start at 1, not " + parameters.getPartNumber());
        }
        // A part is written straight to this file: URL; S3 part URLs are presigned https PUT URLs.
        return new File(partsDir, parameters.getPartNumber() + ".part").toURI().toString();
    }

    @Override
    public Map<Integer, String> generateUploadUrls(int fromPartNumber, int toPartNumber, String path,
            MultipartUploadParameters uploadParameters) {
        Map<Integer, String> urls = new LinkedHashMap<>();
        for (int part = fromPartNumber; part <= toPartNumber; part++) {
            urls.put(part, generateUploadUrl(path, MultipartUploadParameters.builder()
                    .uploadId(uploadParameters.getUploadId()).partNumber(part).build()));
        }
        return urls;
    }

    /**
     * Joins the parts in part-number order into the object at the temp path; done again after a success it does nothing,
     * and after the move it joins the object at its sha1 key.
     */
    @Override
    public void completeMultipartUpload(String uploadId, String path, String sha1) {
        File partsDir = partsDir(uploadId, path);
        File joined = tempObject(path);
        List<File> parts;
        if (partsDir.isDirectory()) {
            // Every part file present is joined in number order, whatever its size; S3 joins only
            // the parts listed with their ETags and refuses any part but the last under 5 MiB.
            parts = Stream.of(partsDir.listFiles()).filter(part -> PART_FILE.matcher(part.getName()).matches())
                    .sorted(Comparator.comparingInt(part -> Integer.parseInt(part.getName().replace(".part", ""))))
                    .toList();
        } else if (joined.isFile()) {
            return;
        } else if (object(sha1).isFile()) {
            // Completed and moved before: the object at its sha1 key is joined again, to be read and moved once more
            parts = List.of(object(sha1));
        } else {
            throw new MultipartUploadException("No multipart upload " + uploadId + " in progress", 404);
        }
        if (parts.isEmpty()) {
            throw new MultipartUploadException("Multipart upload " + uploadId + " has no parts");
        }
        Path joining = new File(joined.getPath() + ".joining").toPath();
        try {
            try (OutputStream out = Files.newOutputStream(joining)) {
                for (File part : parts) {
                    Files.copy(part.toPath(), out);
                }
            }
            Files.move(joining, joined.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            FileUtils.deleteDirectory(partsDir);
        } catch (IOException e) {
            throw new MultipartUploadException("Could not complete multipart upload " + uploadId + ": " + e.getMessage(), 500);
        }
    }

    /**
     * Reads the joined object for its sha1, sha2, md5 and size, telling the listener each percent read.
     */
    @Override
    public MultipartUploadData downloadBinaryAfterMultipartUpload(String uploadId, String path, OutputStreamListener listener) {
        File joined = tempObject(path);
        MessageDigest sha1 = digest("SHA-1");
        MessageDigest sha2 = digest("SHA-256");
        MessageDigest md5 = digest("MD5");
        long total = joined.length();
        long read = 0;
        int percent = 0;
        try (InputStream in = new DigestInputStream(new DigestInputStream(new DigestInputStream(
                new FileInputStream(joined), sha1), sha2), md5)) {
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                read += n;
                int now = (int) (read * 100 / Math.max(total, 1));
                if (now > percent && listener != null) {
                    listener.onProgress(percent = now);
                }
            }
        } catch (FileNotFoundException e) {
            throw new MultipartUploadException("Multipart upload " + uploadId + " has no completed object", 404);
        } catch (IOException e) {
            throw new MultipartUploadException("Could not read the object of multipart upload " + uploadId + ": " + e.getMessage(), 500);
        }
        HexFormat hex = HexFormat.of();
        return MultipartUploadData.builder().sha1(hex.formatHex(sha1.digest())).sha2(hex.formatHex(sha2.digest()))
                .md5(hex.formatHex(md5.digest())).size(read).build();
    }

    private static MessageDigest digest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Puts the joined object at its sha1 key (a rename: the listener hears 100 when it is done).
     */
    @Override
    public void moveObject(String tempPath, String finalSha1, String originalUploadId, OutputStreamListener listener) {
        File joined = tempObject(tempPath);
        File target = object(finalSha1);
        try {
            if (joined.isFile()) {
                Files.createDirectories(target.getParentFile().toPath());
                Files.move(joined.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } else if (!target.isFile()) {
                throw new MultipartUploadException("Multipart upload " + originalUploadId + " has no object to move", 404);
            }
        } catch (IOException e) {
            throw new MultipartUploadException("Could not move the object of multipart upload " + originalUploadId + ": " + e.getMessage(), 500);
        }
        if (listener != null) {
            listener.onProgress(100);
        }
    }

    /**
     * Deletes the parts and the joined object of the upload; an upload already gone is no error.
     */
    @Override
    public void abortMultipartUpload(String uploadId, String path) {
        deleteQuietly(partsDir(uploadId, path));
        cleanupTempPath(path);
    }

    @Override
    public void cleanupTempPath(String tempPath) {
        deleteQuietly(tempObject(tempPath));
    }

    @Override
    public void cleanupFinalPath(String finalSha1) {
        deleteQuietly(object(finalSha1));
    }

    private static void deleteQuietly(File file) {
        if (file.exists() && !FileUtils.deleteQuietly(file)) {
            throw new MultipartUploadException("Could not delete " + file, 500);
        }
    }

    /**
     * Deletes what the uploads left in the temp folder of the bucket more than a day ago (their records are the task
     * manager's).
     */
    @Override
    public void cleanupMultipartUploads() {
        File[] leftovers = new File(bucket, TEMP_PREFIX).listFiles();
        long cutoff = System.currentTimeMillis() - STALE_UPLOAD_MILLIS;
        for (File leftover : leftovers == null ? new File[0] : leftovers) {
            if (leftover.lastModified() < cutoff) {
                deleteQuietly(leftover);
            }
        }
    }

    /**
     * @throws MultipartUploadException always: the bucket keeps parts and objects, the status of an upload is kept by
     * the multipart upload task manager
     */
    @Override
    public Pair<MultipartUploadTask, String> getMultipartUploadStatus(String uploadId) {
        throw new MultipartUploadException("Provider " + getId() + " keeps no upload status; the multipart upload task manager does");
    }

    /**
     * Nothing to mark: the bucket holds no task in progress, an upload left behind stays in it until completed again,
     * aborted or cleaned up.
     */
    @Override
    public void onContextDestroyed() {
    }
}
