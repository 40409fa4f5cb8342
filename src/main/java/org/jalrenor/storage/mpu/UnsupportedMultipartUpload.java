/*
 * Gives a provider chain that cannot upload in parts a complete implementation, so callers never
 * receive null and can ask isMultipartUploadSupported. Every operation that would start, inspect,
 * finish or move an upload throws MultipartUploadException with one shared message. Through its
 * one-argument constructor that exception carries status code 400, so callers see a client error
 * rather than a 5xx that suggests retrying.
 */
package org.jalrenor.storage.mpu;

import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.storage.binstore.common.OutputStreamListener;
import org.jalrenor.storage.mpu.entity.MultipartUploadData;
import org.jalrenor.storage.mpu.entity.MultipartUploadTask;
import org.jalrenor.storage.mpu.exceptions.MultipartUploadException;

/**
 * The multipart upload of a provider chain without a provider that implements {@link MultipartUploadInternal}: it
 * answers that multipart upload is not supported and refuses every operation. There is nothing to clean up or to mark
 * when the context is destroyed.
 */
public class UnsupportedMultipartUpload implements MultipartUploadInternal {

    /**
     * One message for all refusals; package-private, so other code in this package can read the
     * same text.
     */
    static final String NOT_SUPPORTED = "Multipart upload is not supported by the binary provider chain";

    @Override
    public boolean isMultipartUploadSupported() {
        // A false answer lets callers leave the multipart path before reaching any of the throwing
        // methods below.
        return false;
    }

    @Override
    public void onContextDestroyed() {
    }

    /**
     * Empty rather than throwing, as is onContextDestroyed, so shutdown and cleanup calls against
     * this chain complete without error.
     */
    @Override
    public void cleanupMultipartUploads() {
    }

    @Override
    public Pair<MultipartUploadTask, String> getMultipartUploadStatus(String uploadId) {
        throw new MultipartUploadException(NOT_SUPPORTED);
    }

    @Override
    public MultipartUploadInitiateResponse initiateMultipartUpload(String repoKey, int partSizeMB) {
        throw new MultipartUploadException(NOT_SUPPORTED);
    }

    @Override
    public String generateUploadUrl(String path, MultipartUploadParameters parameters) {
        throw new MultipartUploadException(NOT_SUPPORTED);
    }

    @Override
    public Map<Integer, String> generateUploadUrls(int fromPartNumber, int toPartNumber, String path,
            MultipartUploadParameters uploadParameters) {
        throw new MultipartUploadException(NOT_SUPPORTED);
    }

    @Override
    public void completeMultipartUpload(String uploadId, String path, String sha1) {
        throw new MultipartUploadException(NOT_SUPPORTED);
    }

    @Override
    public void abortMultipartUpload(String uploadId, String path) {
        throw new MultipartUploadException(NOT_SUPPORTED);
    }

    /**
     * The internal completion steps throw as well, so no download, move or path cleanup can start
     * on this chain.
     */
    @Override
    public MultipartUploadData downloadBinaryAfterMultipartUpload(String uploadId, String path, OutputStreamListener listener) {
        throw new MultipartUploadException(NOT_SUPPORTED);
    }

    @Override
    public void moveObject(String tempPath, String finalSha1, String originalUploadId, OutputStreamListener listener) {
        throw new MultipartUploadException(NOT_SUPPORTED);
    }

    @Override
    public void cleanupTempPath(String tempPath) {
        throw new MultipartUploadException(NOT_SUPPORTED);
    }

    @Override
    public void cleanupFinalPath(String finalSha1) {
        throw new MultipartUploadException(NOT_SUPPORTED);
    }
}
