package org.jalrenor.storage.mpu;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.storage.JdbcHelper;
import org.jalrenor.storage.binstore.InternalBinaryService;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.config.BinaryStoreConfigService;
import org.jalrenor.storage.config.BinaryStoreConstValues;
import org.jalrenor.storage.example.BinaryStoreExampleHost;
import org.jalrenor.storage.mpu.entity.MultipartUploadStatus;
import org.jalrenor.storage.mpu.entity.MultipartUploadTask;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.jalrenor.storage.mpu.entity.MultipartUploadStatus.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Multipart upload and the redirection answers through the Spring context of the example host, on a chain
 * of cache-fs over the local object store.
 */
class MultipartUploadServiceTest {

    @TempDir
    File dataDir;

    @Test
    void completeGoesFromQueuedThroughProcessingToFinished() throws Exception {
        List<MultipartUploadInitiateResponse> uploads = new ArrayList<>();
        try (AnnotationConfigApplicationContext context = start(false)) {
            InternalBinaryService service = context.getBean(InternalBinaryService.class);
            MultipartUpload mpu = service.getMultipartUpload();
            assertTrue(mpu.isMultipartUploadSupported());
            // Uses the default number of complete threads, so the test needs one upload more than
            // that.
            int threads = Integer.parseInt(BinaryStoreConstValues.multipartUploadCompleteThreads.getDefaultValue());
            // A second Derby connection to the same database. The exclusive lock, held
            // uncommitted, blocks the complete threads at the binaries table until the rollback.
            try (Connection lock = DriverManager.getConnection("jdbc:derby:" + new File(dataDir, "db").getAbsolutePath())) {
                // The complete threads wait at the record of their binary, so one complete more than threads stays queued
                lock.setAutoCommit(false);
                lock.createStatement().execute("LOCK TABLE binaries IN EXCLUSIVE MODE");
                // Goes to threads inclusive: threads + 1 uploads.
                for (int i = 0; i <= threads; i++) {
                    uploads.add(uploadParts(mpu, i));
                    mpu.completeMultipartUpload(uploads.get(i).uploadId(), uploads.get(i).path(), sha1(i));
                }
                // Every thread holds one upload in Processing, which leaves the last one Queued.
                for (int i = 0; i < threads; i++) {
                    awaitStatus(mpu, uploads.get(i).uploadId(), Processing);
                }
                assertEquals(Queued, mpu.getMultipartUploadStatus(uploads.get(threads).uploadId()).getLeft().getStatus());

                // Shutting down while blocked records RetryableError for both the processing and
                // the queued uploads. dbStatus reads the stored column directly.
                mpu.onContextDestroyed();
                assertEquals(RetryableError.getDisplayName(), dbStatus(context, uploads.get(0).uploadId()));
                assertEquals(RetryableError.getDisplayName(), dbStatus(context, uploads.get(threads).uploadId()));
                // Releasing the lock lets every upload go on to Finished with progress 100.
                lock.rollback();
            }
            for (MultipartUploadInitiateResponse upload : uploads) {
                assertEquals(100, awaitStatus(mpu, upload.uploadId(), Finished).getLeft().getProgress());
            }
            assertTrue(service.isFileExist(Map.of(), sha1(0)));
            // One binary for each upload: threads + 1.
            assertEquals(threads + 1, service.findAllBinaries().size());
            // As if the context had closed after the move and before the record: a retry on a new context adds it
            jdbc(context).executeUpdate("DELETE FROM binaries WHERE sha1 = ?", sha1(0));
        }
        try (AnnotationConfigApplicationContext context = start(false)) {
            InternalBinaryService service = context.getBean(InternalBinaryService.class);
            MultipartUpload mpu = service.getMultipartUpload();
            // Completing the same upload again on a new context adds the missing binary record.
            mpu.completeMultipartUpload(uploads.get(0).uploadId(), uploads.get(0).path(), sha1(0));
            awaitStatus(mpu, uploads.get(0).uploadId(), Finished);
            assertTrue(service.findAllBinaries().stream().map(BinaryElement::getSha1).toList().contains(sha1(0)));
        }
    }

    @Test
    void wrongSha1AbortUnknownIdAndCleanup() throws Exception {
        try (AnnotationConfigApplicationContext context = start(false)) {
            InternalBinaryService service = context.getBean(InternalBinaryService.class);
            MultipartUpload mpu = service.getMultipartUpload();
            MultipartUploadInitiateResponse wrong = uploadParts(mpu, 0);
            // sha1(9) does not match content(0), so the upload ends in NonRetryableError with this
            // message.
            mpu.completeMultipartUpload(wrong.uploadId(), wrong.path(), sha1(9));
            assertEquals("Expected sha1 is different from the calculated sha1",
                    awaitStatus(mpu, wrong.uploadId(), NonRetryableError).getRight());

            MultipartUploadInitiateResponse aborted = mpu.initiateMultipartUpload("repo", 5);
            // The local object store hands out file URIs, so a part is written straight to its
            // path.
            Path part = Path.of(URI.create(mpu.generateUploadUrl(aborted.path(), parameters(aborted, 1))));
            Files.writeString(part, "part");
            mpu.abortMultipartUpload(aborted.uploadId(), aborted.path());
            assertEquals(Aborted, mpu.getMultipartUploadStatus(aborted.uploadId()).getLeft().getStatus());
            // Aborting also deletes parts that were already written.
            assertFalse(Files.exists(part));

            MultipartUploadInitiateResponse finished = uploadParts(mpu, 1);
            mpu.completeMultipartUpload(finished.uploadId(), finished.path(), sha1(1));
            awaitStatus(mpu, finished.uploadId(), Finished);

            Pair<MultipartUploadTask, String> unknown = mpu.getMultipartUploadStatus("no-such-upload");
            assertEquals(NonRetryableError, unknown.getLeft().getStatus());
            assertEquals("Cannot find a suitable upload id", unknown.getRight());

            // The failed upload's file stays in the bucket until cleanup.
            File leftOver = new File(dataDir, "bucket/" + wrong.path());
            assertTrue(leftOver.isFile());
            // Dating every upload two days back makes all of them old enough for
            // cleanupMultipartUploads. Only the failed upload's file is expected to go; the
            // finished binary stays.
            jdbc(context).executeUpdate("UPDATE storage_multipart_uploads SET created_date = ?",
                    System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2));
            mpu.cleanupMultipartUploads();
            assertFalse(leftOver.exists());
            assertEquals(NonRetryableError, mpu.getMultipartUploadStatus(wrong.uploadId()).getLeft().getStatus());
            assertEquals(List.of(sha1(1)), service.findAllBinaries().stream().map(BinaryElement::getSha1).toList());
            assertTrue(service.isFileExist(Map.of(), sha1(1)));
        }
    }

    @Test
    void redirectionAnswersFollowTheSignedUrlParam() throws Exception {
        try (AnnotationConfigApplicationContext context = start(true)) {
            InternalBinaryService service = context.getBean(InternalBinaryService.class);
            // Both answers follow enableSignedUrlRedirect in the config written by start.
            assertTrue(service.isCloudProviderSupportingRedirectionConfigured());
            assertTrue(service.canCloudProviderGenerateRedirection());
        }
        try (AnnotationConfigApplicationContext context = start(false)) {
            InternalBinaryService service = context.getBean(InternalBinaryService.class);
            assertFalse(service.isCloudProviderSupportingRedirectionConfigured());
            assertFalse(service.canCloudProviderGenerateRedirection());
        }
    }

    @Test
    void chainWithoutObjectStoreDoesNotSupportMultipartUpload() throws Exception {
        // Starts without writing binarystore.xml. The chain used then has no object store, so
        // initiating an upload throws.
        try (AnnotationConfigApplicationContext context = BinaryStoreExampleHost.start(dataDir)) {
            MultipartUpload mpu = context.getBean(InternalBinaryService.class).getMultipartUpload();
            assertFalse(mpu.isMultipartUploadSupported());
            assertThrows(org.jalrenor.storage.mpu.exceptions.MultipartUploadException.class, () -> mpu.initiateMultipartUpload("repo", 5));
        }
    }

    /**
     * Overwrites binarystore.xml on every call, so each context starts from the given redirect
     * setting.
     */
    private AnnotationConfigApplicationContext start(boolean signedUrlRedirect) throws Exception {
        Files.writeString(new File(dataDir, "binarystore.xml").toPath(), """
                <config version="1">
                    <chain>
                        <provider id="cache-fs" type="cache-fs">
                            <provider id="object-store" type="local-object-store">
                                <bucketName>bucket</bucketName>
                                <enableSignedUrlRedirect>%s</enableSignedUrlRedirect>
                            </provider>
                        </provider>
                    </chain>
                </config>""".formatted(signedUrlRedirect));
        return BinaryStoreExampleHost.start(dataDir);
    }

    /**
     * The comma splits the content into the two parts written by uploadParts.
     */
    private static String content(int i) {
        return "first part of binary " + i + ",second part";
    }

    /**
     * Hex SHA-1 of content(i), the value a complete call must pass for the upload to finish.
     */
    private static String sha1(int i) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(content(i).getBytes()));
    }

    private static MultipartUploadParameters parameters(MultipartUploadInitiateResponse upload, int part) {
        return MultipartUploadParameters.builder().uploadId(upload.uploadId()).partNumber(part).build();
    }

    /**
     * Initiates an upload and writes the two parts of content(i) where their URLs say, the second first.
     */
    private static MultipartUploadInitiateResponse uploadParts(MultipartUpload mpu, int i) throws Exception {
        MultipartUploadInitiateResponse upload = mpu.initiateMultipartUpload("repo", 5);
        Map<Integer, String> urls = mpu.generateUploadUrls(1, 2, upload.path(), parameters(upload, 1));
        String[] parts = content(i).split(",");
        // The second part keeps its leading comma, so parts 1 and 2 joined equal content(i) again.
        Files.writeString(Path.of(URI.create(urls.get(2))), "," + parts[1]);
        Files.writeString(Path.of(URI.create(urls.get(1))), parts[0]);
        return upload;
    }

    /**
     * Polls every 20 ms for up to 30 seconds. On failure, the message is the status text from the
     * right of the pair.
     */
    private static Pair<MultipartUploadTask, String> awaitStatus(MultipartUpload mpu, String uploadId,
            MultipartUploadStatus expected) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        Pair<MultipartUploadTask, String> status = mpu.getMultipartUploadStatus(uploadId);
        while (status.getLeft().getStatus() != expected && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            status = mpu.getMultipartUploadStatus(uploadId);
        }
        assertEquals(expected, status.getLeft().getStatus(), status.getRight());
        return status;
    }

    private static JdbcHelper jdbc(AnnotationConfigApplicationContext context) {
        return context.getBean(BinaryStoreConfigService.class).getJdbcHelper();
    }

    private static String dbStatus(AnnotationConfigApplicationContext context, String uploadId) throws Exception {
        try (ResultSet rs = jdbc(context).executeSelect("SELECT status FROM storage_multipart_uploads WHERE upload_id = ?", uploadId)) {
            assertTrue(rs.next());
            return rs.getString(1);
        }
    }
}
