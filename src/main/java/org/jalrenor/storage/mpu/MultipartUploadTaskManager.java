package org.jalrenor.storage.mpu;

import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.Pair;
import org.jalrenor.storage.util.StorageExceptionUtils;
import org.jalrenor.storage.binstore.common.BinaryElementImpl;
import org.jalrenor.storage.binstore.common.OutputStreamListener;
import org.jalrenor.storage.binstore.ifc.MultipartUploadCleanupInfo;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.metrics.BinaryStoreMetric;
import org.jalrenor.storage.binstore.metrics.StorageMetricRegistry;
import org.jalrenor.storage.common.ChecksumType;
import org.jalrenor.storage.mpu.entity.MultipartUploadData;
import org.jalrenor.storage.mpu.entity.MultipartUploadEntity;
import org.jalrenor.storage.mpu.entity.MultipartUploadStatus;
import org.jalrenor.storage.mpu.entity.MultipartUploadTask;
import org.jalrenor.storage.mpu.exceptions.MultipartUploadException;
import org.jalrenor.storage.mpu.service.MultipartUploadDbService;
import org.joda.time.DateTime;

import static org.jalrenor.storage.binstore.metrics.BinaryStoreMetric.mpuBytesCount;
import static org.jalrenor.storage.binstore.metrics.BinaryStoreMetric.mpuSpeed;
import static org.jalrenor.storage.binstore.metrics.BinaryStoreMetric.mpuStatusCount;

@Slf4j
public class MultipartUploadTaskManager implements MultipartUploadInternal {

    private final MultipartUploadDbService multipartUploadDbService;

    private final ExecutorService executorService;

    private final MultipartUploadInternal multipartUploadProvider;

    private final Consumer<BinaryElement> addBinaryRecord;
    private final Consumer<List<BinaryElement>> binariesSync;
    private final BiFunction<ChecksumType, Collection<String>, Collection<BinaryElement>> searchInBinaries;

    private final int cleanupOlderDays;

    /**
     * Holds only uploads whose complete is Queued or Processing. Request threads and executor
     * threads both use it, which is why a concurrent map is used.
     */
    @VisibleForTesting
    final Map<String, MultipartUploadTask> activeTasks;

    private final MultipartUploadHeartbeat multipartUploadHeartbeat;

    private final StorageMetricRegistry storageMetricRegistry;

    private final int mpuIdleTimeout;

    //Progress percentages
    private static final int INNER_COMPLETE_PROGRESS = 10;
    /**
     * Progress plan: 10 after the provider completes, 10 to 50 during download, 50 to 90 during
     * the move, and 100 when Finished.
     */
    private static final int LONG_DURATION_PROGRESS = 40;
    private static final int FINISHED_PROGRESS = 100;

    //mpuStatusCount metric labels
    private static final Map<String, Object> METRIC_LABEL_PARTS = Map.of("status", "PARTS");
    private static final Map<String, Object> METRIC_LABEL_QUEUED = Map.of("status", "QUEUED");
    private static final Map<String, Object> METRIC_LABEL_PROCESSING = Map.of("status", "PROCESSING");
    private static final Map<String, Object> METRIC_LABEL_FINISHED = Map.of("status", "FINISHED");
    private static final Map<String, Object> METRIC_LABEL_ABORTED = Map.of("status", "ABORTED");
    private static final Map<String, Object> METRIC_LABEL_RETRYABLE_ERROR = Map.of("status", "RETRYABLE_ERROR");
    private static final Map<String, Object> METRIC_LABEL_NON_RETRYABLE_ERROR = Map.of("status", "NON_RETRYABLE_ERROR");

    /**
     * Constructs a new MultipartUploadTaskManager with the given dependencies and settings.
     *
     * @param multipartUploadDbService  The service for database operations related to multipart uploads.
     * @param executorService           The executor service for running asynchronous tasks.
     * @param multipartUploadProvider   The default MultipartUploadProvider for multipart upload operations.
     * @param addBinaryRecord           A function to add a binary record to the storage.
     * @param binariesSync              A function to synchronize the given binaries.
     * @param searchInBinaries          A function to search for binaries by their checksums.
     * @param cleanupOlderDays          The number of days after which uploads will be considered for cleanup.
     * @param multipartUploadHeartbeat  The heartbeat service for monitoring active multipart upload tasks.
     * @param mpuIdleTimeout            The timeout in seconds for considering an upload as idle.
     * @param storageMetricRegistry     The registry for recording storage-related metrics.
     */
    public MultipartUploadTaskManager(MultipartUploadDbService multipartUploadDbService,
                                      ExecutorService executorService,
                                      MultipartUploadInternal multipartUploadProvider,
                                      Consumer<BinaryElement> addBinaryRecord,
                                      Consumer<List<BinaryElement>> binariesSync,
                                      BiFunction<ChecksumType, Collection<String>, Collection<BinaryElement>> searchInBinaries,
                                      int cleanupOlderDays,
                                      MultipartUploadHeartbeat multipartUploadHeartbeat,
                                      int mpuIdleTimeout,
                                      StorageMetricRegistry storageMetricRegistry) {
        this.multipartUploadDbService = multipartUploadDbService;
        this.multipartUploadProvider = multipartUploadProvider;
        this.addBinaryRecord = addBinaryRecord;
        this.binariesSync = binariesSync;
        this.searchInBinaries = searchInBinaries;
        this.multipartUploadHeartbeat = multipartUploadHeartbeat;
        this.mpuIdleTimeout = mpuIdleTimeout;
        this.storageMetricRegistry = storageMetricRegistry;
        this.executorService = executorService;
        activeTasks = new ConcurrentHashMap<>();
        this.cleanupOlderDays = cleanupOlderDays;

        // Every status label used by mpuStatusCount is registered once, at construction.
        initializeMetricLabels(BinaryStoreMetric.mpuStatusCount, List.of(METRIC_LABEL_PARTS, METRIC_LABEL_QUEUED,
                METRIC_LABEL_PROCESSING, METRIC_LABEL_FINISHED, METRIC_LABEL_ABORTED, METRIC_LABEL_RETRYABLE_ERROR,
                METRIC_LABEL_NON_RETRYABLE_ERROR));
    }

    private void initializeMetricLabels(BinaryStoreMetric metric, List<Map<String, Object>> labels) {
        labels.forEach(label -> storageMetricRegistry.registerLabelsToMetric(metric, label));
    }

    /**
     * Initiates a multipart upload with the default multipart upload provider.
     *
     * @param repoName The repository key where the upload will be stored.
     * @param partSize The desired size of each part in MBs.
     * @return MultipartUploadInitiateResponse containing the upload ID and temporary path.
     * @throws MultipartUploadException If there's an issue initiating the multipart upload.
     */
    @Override
    public MultipartUploadInitiateResponse initiateMultipartUpload(String repoName, int partSize) throws MultipartUploadException {
        MultipartUploadInitiateResponse multipartUploadInitiateResponse = multipartUploadProvider.initiateMultipartUpload(repoName, partSize);
        //Save upload id in data base
        log.debug("Saving multipart upload in DB: {}", multipartUploadInitiateResponse.uploadId());
        // The DB row is added only after the provider succeeds. A failed initiate leaves no row.
        multipartUploadDbService.addMultipartUpload(multipartUploadInitiateResponse.uploadId(), multipartUploadInitiateResponse.path());
        storageMetricRegistry.inc(mpuStatusCount, METRIC_LABEL_PARTS);
        log.debug("Successfully saved multipart upload in DB: {} ", multipartUploadInitiateResponse.uploadId());
        return multipartUploadInitiateResponse;
    }

    /**
     * Generates a single upload URL for a part of a multipart upload.
     *
     * @param path             The path of the file where the part is being uploaded.
     * @param uploadParameters The parameters specific to the upload part, such as part number and expiration time.
     * @return The upload URL for the specified part.
     * @throws MultipartUploadException If there's an issue generating the upload URL.
     */
    @Override
    public String generateUploadUrl(String path, MultipartUploadParameters uploadParameters) throws MultipartUploadException {
        return multipartUploadProvider.generateUploadUrl(path, uploadParameters);
    }

    /**
     * Generates upload URLs for a range of parts in a multipart upload.
     *
     * @param fromPartNumber   The starting part number for which URLs are being generated.
     * @param toPartNumber     The ending part number for which URLs are being generated.
     * @param tempPath         The temporary path where the parts are being uploaded.
     * @param uploadParameters The parameters specific to the upload parts, such as expiration time.
     * @return A map of part numbers to their respective upload URLs.
     * @throws MultipartUploadException If there's an issue generating the upload URLs.
     */
    @Override
    public Map<Integer, String> generateUploadUrls(int fromPartNumber, int toPartNumber, String tempPath, MultipartUploadParameters uploadParameters) throws MultipartUploadException {
        return multipartUploadProvider.generateUploadUrls(fromPartNumber, toPartNumber, tempPath, uploadParameters);
    }

    /**
     * Completes a multipart upload by combining all uploaded parts and verifying the final file.
     *
     * @param uploadId      The unique ID of the multipart upload.
     * @param path          The temporary path where the parts were uploaded.
     * @param expectedSha1  The expected SHA1 checksum of the final file.
     * @throws MultipartUploadException If there's an issue completing the multipart upload or if the SHA1 doesn't match.
     */
    @Override
    public synchronized void completeMultipartUpload(String uploadId, String path, String expectedSha1) throws MultipartUploadException {
        MultipartUploadTask currentTask = activeTasks.get(uploadId);
        // A second complete for an upload that is already Queued or Processing only logs, so no
        // second background job is started. Finished, error, or unknown uploads get a new job.
        if (currentTask != null && (currentTask.getStatus().equals(MultipartUploadStatus.Queued) || currentTask.getStatus().equals(MultipartUploadStatus.Processing))) {
            log.warn("Active complete request already exists for upload id: {}", uploadId);
        } else {
            //Add to active tasks
            log.debug("Updating upload id: {} for status Queued", uploadId);
            // The task must be in activeTasks before the job is submitted, because the job and
            // innerComplete read it back with activeTasks.get.
            updateStatus(uploadId, MultipartUploadStatus.Queued);
            storageMetricRegistry.inc(mpuStatusCount, METRIC_LABEL_QUEUED);
            executorService.submit(() -> {
                try {
                    log.debug("Updating upload id: {} for status Processing", uploadId);
                    updateStatus(uploadId, MultipartUploadStatus.Processing);
                    storageMetricRegistry.inc(mpuStatusCount, METRIC_LABEL_PROCESSING);
                    innerComplete(uploadId, path, expectedSha1);
                    OutputStreamListener downloadListener = generateListener(uploadId, INNER_COMPLETE_PROGRESS);
                    MultipartUploadData data = downloadBinaryAfterMultipartUpload(uploadId, path, downloadListener);
                    // This equals INNER_COMPLETE_PROGRESS + LONG_DURATION_PROGRESS, the end of the
                    // download window, whether the download ran or was skipped.
                    data.setProgress(50); // The main operations accounts for 50% of the progress
                    activeTasks.get(uploadId).setData(data);

                    multipartUploadDbService.updateData(uploadId, data);
                    log.debug("Validating SHA1 for path: {}", path);
                    // On a mismatch, validateSha1 has already stored NonRetryableError. Nothing is
                    // moved and no binary record is added.
                    if (validateSha1(uploadId, expectedSha1, data.getSha1())) {
                        log.debug("Starting move operation for multipart upload: {}", uploadId);
                        // The move uses the next 40-point window, so with progress at 50 its
                        // listener reports 50 to 90 before FINISHED_PROGRESS is set.
                        int tempProgress = activeTasks.get(uploadId).getProgress();
                        OutputStreamListener moveListener = generateListener(uploadId, tempProgress);
                        moveObject(path, expectedSha1, uploadId, moveListener);
                        // The binary record is added before the status becomes Finished. If it
                        // throws, the catch below marks the upload NonRetryableError rather than
                        // Finished.
                        addBinaryRecord.accept(data.toBinaryElement());
                        activeTasks.get(uploadId).setProgress(FINISHED_PROGRESS);

                        log.debug("Updating upload id: {} for status Finished", uploadId);
                        updateStatus(uploadId, MultipartUploadStatus.Finished);
                        storageMetricRegistry.inc(mpuStatusCount, METRIC_LABEL_FINISHED);
                    }
                } catch (MultipartUploadException e) {
                    // Already handled
                } catch (Exception e) {
                    log.error("Uncaught exception thrown for upload id : {}", uploadId, e);
                    // Any other failure is treated as not worth retrying.
                    updateStatusForError(uploadId, MultipartUploadStatus.NonRetryableError, "General error thrown while performing multipart upload");
                }
            });
        }
    }

    @VisibleForTesting
    OutputStreamListener generateListener(String uploadId, int initialProgress) {
        return (totalBytesPercentage) -> {
            MultipartUploadData data = activeTasks.get(uploadId).getData();
            int lastProgress = data.getProgress();
            // MultipartUploadData progress is updated only if it has moved one percentage of a long operation(move and download)
            int newProgress = initialProgress + (int) (totalBytesPercentage * ((double) LONG_DURATION_PROGRESS / 100));
            // The DB is written only when progress gains at least two points, which caps the
            // writes at about twenty per long operation. The task must still be in activeTasks
            // when the callback fires, because its data is read through the map.
            if (newProgress - lastProgress > 1) {
                data.setProgress(newProgress);
                multipartUploadDbService.updateData(uploadId, data);
            }
        };
    }

    private void innerComplete(String uploadId, String path, String expectedSha1) {
        try {
            multipartUploadProvider.completeMultipartUpload(uploadId, path, expectedSha1);
            MultipartUploadTask multipartUploadTask = activeTasks.get(uploadId);
            multipartUploadTask.setProgress(INNER_COMPLETE_PROGRESS);
            multipartUploadDbService.updateData(uploadId, multipartUploadTask.getData());
        } catch (MultipartUploadException e) {
            // The provider's status code decides retryability; see getMultipartStatusByStatusCode.
            updateStatusForError(uploadId, getMultipartStatusByStatusCode(e.getStatusCode()), "Error while completing multipart upload: " + uploadId);
            throw e;
        }
    }

    /**
     * Downloads a binary object after a multipart upload, unless its checksums are already stored in the DB.
     *
     * @param uploadId The unique ID of the multipart upload.
     * @param path     The path from which to download the binary object.
     * @param listener The OutputStreamListener to notify of progress if provided.
     * @return MultipartUploadData containing metadata about the downloaded binary.
     * @throws MultipartUploadException If there's an issue downloading the binary or accessing the database.
     */
    @Override
    public MultipartUploadData downloadBinaryAfterMultipartUpload(String uploadId, String path, OutputStreamListener listener) {
        try {
            log.debug("Getting data from DB for multipart upload: {}", uploadId);
            MultipartUploadData entityData = multipartUploadDbService.getByUploadId(uploadId).getData();
            // Reuse requires all three checksums and a size above zero. A zero-byte upload is
            // therefore always downloaded again.
            if (entityData != null && isChecksumsExists(entityData)) {
                // Skipping the download still advances the task by the full download window, so
                // later progress values match the download path.
                activeTasks.get(uploadId).addProgress(LONG_DURATION_PROGRESS);
                log.debug("Already found data in DB, skipping download operation after complete request");
            } else {
                entityData = multipartUploadProvider.downloadBinaryAfterMultipartUpload(uploadId, path, listener);

                log.debug("Updating data for upload id: {}", uploadId);
                multipartUploadDbService.updateData(uploadId, entityData);
                // Bytes are counted only when a download actually ran.
                storageMetricRegistry.inc(mpuBytesCount, entityData.getSize());
                log.debug("Successfully updated data for upload id: {}", uploadId);
            }
            return entityData;
        } catch (MultipartUploadException e) {
            updateStatusForError(uploadId, MultipartUploadStatus.RetryableError, "Error downloading binary after completion of multipart upload: " + uploadId);
            throw e;
        }
    }

    /**
     * Moves an object from a temporary path to its final destination.
     *
     * @param tempPath         The temporary path from which the object is being moved.
     * @param finalSha1        The final SHA1 checksum of the object, used to determine the destination path.
     * @param originalUploadId The original upload ID associated with the object.
     * @param listener         The OutputStreamListener to notify of progress if provided.
     * @throws MultipartUploadException If there's an issue moving the object.
     */
    @Override
    public void moveObject(String tempPath, String finalSha1, String originalUploadId, OutputStreamListener listener) {
        try {
            multipartUploadProvider.moveObject(tempPath, finalSha1, originalUploadId, listener);
        } catch (MultipartUploadException e) {
            updateStatusForError(originalUploadId, MultipartUploadStatus.RetryableError, "Error in move operation for multipart upload: " + originalUploadId);
            throw e;
        }
    }

    /**
     * Aborts a multipart upload and marks it as aborted.
     *
     * @param uploadId The unique ID of the multipart upload to be aborted.
     * @param tempPath The temporary path where the files might be stored.
     * @throws MultipartUploadException If there's an issue aborting the multipart upload.
     */
    @Override
    public void abortMultipartUpload(String uploadId, String tempPath) throws MultipartUploadException {
        // The provider abort runs first. If it throws, the stored status stays as it was.
        multipartUploadProvider.abortMultipartUpload(uploadId, tempPath);
        updateStatus(uploadId, MultipartUploadStatus.Aborted);
        storageMetricRegistry.inc(mpuStatusCount, METRIC_LABEL_ABORTED);
        log.info("Aborted multipart upload request: {} successfully for path: {}", uploadId, tempPath);
    }

    /**
     * Retrieves the current status of a multipart upload task.
     *
     * @param uploadId The unique ID of the multipart upload.
     * @return A Pair containing the MultipartUploadTask and any associated message.
     */
    @Override
    public Pair<MultipartUploadTask, String> getMultipartUploadStatus(String uploadId) throws MultipartUploadException {
        MultipartUploadTask task;
        String extraMessage = "";
        try {
            //Check current task in local map
            MultipartUploadTask taskFromMap = activeTasks.get(uploadId);
            if (taskFromMap != null) {
                task = taskFromMap;
                log.debug("Status: {} found in active tasks map for upload id: {}", task.getStatus().getDisplayName(), uploadId);
            } else {
                //Take status from DB
                log.debug("Taking status from DB for upload id: {} ", uploadId);
                MultipartUploadEntity taskFromDb = multipartUploadDbService.getByUploadId(uploadId);
                MultipartUploadStatus dbStatus = MultipartUploadStatus.fromDisplayName(taskFromDb.getStatus());
                int tempProgress = 0;
                switch (dbStatus) {
                    case Finished -> tempProgress = FINISHED_PROGRESS;
                    case RetryableError, NonRetryableError ->
                            extraMessage = Optional.ofNullable(taskFromDb.getData()).map(MultipartUploadData::getErrorMessage).orElse("Error in multipart upload request");
                    case Processing, Queued -> {
                        // A Queued or Processing row whose last modification is older than
                        // mpuIdleTimeout seconds has no live job behind it, for example after a
                        // restart. It is reported as RetryableError. With a timeout of 300, a row
                        // last touched 10 minutes ago is reported this way.
                        long threshold = DateTime.now().minusSeconds(mpuIdleTimeout).getMillis();
                        // No update within the idle timeout means the task is no longer active
                        if (taskFromDb.getModifiedDate() < threshold) {
                            dbStatus = MultipartUploadStatus.RetryableError;
                            extraMessage = "Cannot find active multipart upload task";
                            log.warn(extraMessage + " Complete operation didnt updated in the last {} seconds, entity: {}",
                                    mpuIdleTimeout, taskFromDb);
                        } else {
                            // Data is present here because updateStatus stores data with the row
                            // when a task is first queued.
                            tempProgress = taskFromDb.getData().getProgress();
                        }
                    }
                    default -> {
                    }
                }
                task = new MultipartUploadTask(dbStatus, createMultipartUploadData(tempProgress, taskFromDb));
            }
        } catch (MultipartUploadException e) {
            // A failed lookup yields NonRetryableError with progress 0, and the exception message
            // becomes the extra message.
            task = new MultipartUploadTask(MultipartUploadStatus.NonRetryableError, MultipartUploadData.builder().progress(0).build());
            extraMessage = e.getMessage();
        }
        log.debug("Found status :{}, message: {}", task.getStatus().getDisplayName(), extraMessage);
        return Pair.of(task, extraMessage);
    }

    /**
     * Only progress, checksums and size are carried over. The error message is left out.
     */
    private static MultipartUploadData createMultipartUploadData(int tempProgress, MultipartUploadEntity taskFromDb) {
        MultipartUploadData.MultipartUploadDataBuilder multipartUploadDataBuilder = MultipartUploadData.builder();
        multipartUploadDataBuilder.progress(tempProgress);
        if (taskFromDb.getData() != null) {
            multipartUploadDataBuilder.sha1(taskFromDb.getData().getSha1())
                    .sha2(taskFromDb.getData().getSha2())
                    .md5(taskFromDb.getData().getMd5())
                    .size(taskFromDb.getData().getSize());
        }
        return multipartUploadDataBuilder.build();
    }

    /**
     * Cleans up multipart uploads that are older than a certain number of days.
     */
    @Override
    public void cleanupMultipartUploads() throws MultipartUploadException {
        MultipartUploadCleanupInfo cleanupInfo = new MultipartUploadCleanupInfo();
        List<BinaryElement> toBeVerified = new ArrayList<>();
        // Uploads created before now minus cleanupOlderDays are candidates. The same cutoff is
        // used for the final delete.
        long date = DateTime.now().minusDays(cleanupOlderDays).getMillis();
        log.debug("Cleanup entities before: {}", new Date(date));
        List<MultipartUploadEntity> entities = multipartUploadDbService.getByCreatedDateLowerThen(date);
        cleanupInfo.setCandidatesForCleanup(entities.size());
        List<String> unCompletedExistingSha1 = new ArrayList<>();
        int unCompletedWithoutSha1 = 0;
        for (MultipartUploadEntity entity : entities) {
            log.debug("Cleaning entity with upload id: {}, status: {}", entity.getUploadId(), entity.getStatus());
            MultipartUploadData data = entity.getData();
            if (entity.getStatus().equals(MultipartUploadStatus.Finished.getDisplayName())) {
                // Finished uploads only need their binaries checked. Their data was stored when
                // the status became Finished.
                toBeVerified.add(new BinaryElementImpl(data.getSha1(), data.getSha2(), data.getMd5(), data.getSize()));
            } else {
                // Any other status is aborted at the provider and its temp path is removed.
                multipartUploadProvider.abortMultipartUpload(entity.getUploadId(), entity.getTempPath());
                cleanupTempPath(entity.getTempPath());
                String sha1 = data != null ? data.getSha1() : null;
                // A blank sha1 is counted as having no sha1 and does not take part in the
                // final-path check.
                if (sha1 != null && !sha1.isBlank()) {
                    unCompletedExistingSha1.add(sha1);
                } else {
                    unCompletedWithoutSha1++;
                }
            }
        }
        cleanupInfo.setFinishedStatusToBeVerified(toBeVerified.size());
        cleanupInfo.setNonFinishedWithoutSha1(unCompletedWithoutSha1);
        // Unfinished uploads with a known sha1 may already have an object at the final path. Those
        // with a binary record are verified, and the rest have their final path removed.
        List<BinaryElement> existedInBinaries = splitUncompletedSha1(unCompletedExistingSha1, cleanupInfo);
        toBeVerified.addAll(existedInBinaries);
        binariesSync.accept(toBeVerified);
        // DB rows are deleted last, so an exception earlier leaves them in place for the next run.
        multipartUploadDbService.deleteByDate(date);
        cleanupInfo.printCleanupReport();
    }

    private List<BinaryElement> splitUncompletedSha1(List<String> unCompletedExistingSha1, MultipartUploadCleanupInfo cleanupInfo) {
        // Separate final path files that exist as binaries and delete binaries that dont exist from storage
        log.debug("Deleting entities that don't exist as binaries");
        // The lookup is by sha1 only. An empty input list gives an empty result and no final-path
        // cleanup.
        List<BinaryElement> existInBinariesTable = searchInBinaries.apply(ChecksumType.sha1, unCompletedExistingSha1).stream().toList();
        cleanupInfo.setNonFinishedStatusToBeVerified(existInBinariesTable.size());
        List<String> notExistsInBinariesTable = unCompletedExistingSha1.stream()
                .filter(sha1 -> existInBinariesTable.stream().noneMatch(e -> e.getSha1().equals(sha1))).toList();
        cleanupInfo.setNonFinishedStatusDeletedFromStorage(notExistsInBinariesTable.size());
        for (String sha1 : notExistsInBinariesTable) {
            multipartUploadProvider.cleanupFinalPath(sha1);
        }
        return existInBinariesTable;
    }

    /**
     * Cleans up the temporary path used for a multipart upload.
     *
     * @param tempPath The temporary path to be cleaned up.
     */
    @Override
    public void cleanupTempPath(String tempPath) {
        multipartUploadProvider.cleanupTempPath(tempPath);
    }

    /**
     * Cleans up the final path for a given SHA1.
     *
     * @param finalSha1 The expected SHA1 checksum of the final file.
     * @throws MultipartUploadException If there's an issue cleaning up the final file.
     */
    @Override
    public void cleanupFinalPath(String finalSha1) {
        try {
            multipartUploadProvider.cleanupFinalPath(finalSha1);
        } catch (MultipartUploadException e) {
            StorageExceptionUtils.debugOrError(log, "Error while cleaning up irrelevant multipart uploads", e);
            throw e;
        }
    }

    /**
     * Validates the calculated SHA1 against the expected SHA1 and updates the task status accordingly.
     *
     * @param uploadId     The unique ID of the multipart upload.
     * @param expectedSha1 The expected SHA1 checksum of the final file.
     * @param sha1         The calculated SHA1 checksum of the final file.
     * @return true if the calculated SHA1 matches the expected SHA1, false otherwise.
     */
    public boolean validateSha1(String uploadId, String expectedSha1, String sha1) {
        // The calculated sha1 is compared exactly, including case.
        if (!sha1.equals(expectedSha1)) {
            log.warn("Invalid SHA1 for multipart upload request: {}, expected SHA1: {} but found {}", uploadId, expectedSha1, sha1);
            updateStatusForError(uploadId, MultipartUploadStatus.NonRetryableError, "Expected sha1 is different from the calculated sha1");
            return false;
        }
        return true;
    }

    private void updateStatus(String uploadId, MultipartUploadStatus newStatus) {
        log.debug("Updating status for upload id: {} to status: {}", uploadId, newStatus.getDisplayName());
        // Finished stores progress 100 together with the status. The speed metric uses the stored
        // size and the time since the row was created.
        if (newStatus.equals(MultipartUploadStatus.Finished)) {
            MultipartUploadEntity currentEntity = multipartUploadDbService.getByUploadId(uploadId);
            currentEntity.getData().setProgress(FINISHED_PROGRESS);
            multipartUploadDbService.updateStatusAndData(uploadId, newStatus, currentEntity.getData());
            storageMetricRegistry.observeSpeed(mpuSpeed, currentEntity.getData().getSize(), currentEntity.getCreatedDate());
        } else {
            multipartUploadDbService.updateStatus(uploadId, newStatus);
        }
        // Only Queued and Processing tasks live in activeTasks; every other status removes the
        // entry. The heartbeat receives a supplier, so it always sees the current set of ids.
        if (newStatus.equals(MultipartUploadStatus.Queued) || newStatus.equals(MultipartUploadStatus.Processing)) {
            MultipartUploadTask task;
            // An existing task keeps its data and progress, and only its status changes.
            if (activeTasks.containsKey(uploadId)) {
                task = activeTasks.get(uploadId);
                task.setStatus(newStatus);
            } else {
                // A new complete keeps the checksums stored by an earlier one, so that it can skip the download
                task = new MultipartUploadTask(newStatus, createMultipartUploadData(0, multipartUploadDbService.getByUploadId(uploadId)));
                multipartUploadDbService.updateStatusAndData(uploadId, newStatus, task.getData());
            }
            activeTasks.put(uploadId, task);
            multipartUploadHeartbeat.start(this::getActiveUploads);
        } else {
            activeTasks.remove(uploadId);
        }
    }

    @VisibleForTesting
    void updateStatusForError(String uploadId, MultipartUploadStatus errorStatus, String message) {
        // Only the two error statuses are written. Any other status produces a warning and no
        // change.
        if (!(errorStatus == MultipartUploadStatus.RetryableError || errorStatus == MultipartUploadStatus.NonRetryableError)) {
            log.warn("Cannot update error status for multipart upload status that is not error");
        } else {
            MultipartUploadEntity currentEntity = multipartUploadDbService.getByUploadId(uploadId);
            // A late error never overwrites Finished, so a completed upload stays completed.
            if (currentEntity.getStatus().equals(MultipartUploadStatus.Finished.getDisplayName())) {
                log.debug("Finished status multipart upload already found in DB. Skipping update status");
            } else {
                MultipartUploadData currentData = currentEntity.getData();
                if (currentData == null) {
                    // A row without data gets a new data object that holds only the message.
                    currentData = MultipartUploadData.builder().errorMessage(message).build();
                } else {
                    currentData.setErrorMessage(message);
                }
                multipartUploadDbService.updateStatusAndData(uploadId, errorStatus, currentData);
                activeTasks.remove(uploadId);
                //Update metrics counter
                if (errorStatus.equals(MultipartUploadStatus.RetryableError)) {
                    storageMetricRegistry.inc(mpuStatusCount, METRIC_LABEL_RETRYABLE_ERROR);
                } else {
                    storageMetricRegistry.inc(mpuStatusCount, METRIC_LABEL_NON_RETRYABLE_ERROR);
                }
            }

        }
    }

    /**
     * Marks all active tasks as retryable errors in the DB when the context is destroyed.
     */
    @Override
    public void onContextDestroyed() {
        // On shutdown, in-flight tasks are stored as RetryableError, so a later status query
        // reports them as retryable. The map itself is left untouched.
        for (String uploadId : activeTasks.keySet()) {
            log.debug("destroy active multipart upload task: " + uploadId);
            multipartUploadDbService.updateStatus(uploadId, MultipartUploadStatus.RetryableError);
        }
    }

    /**
     * Returns a snapshot, so later changes to the map do not affect a caller iterating over it.
     */
    private List<String> getActiveUploads() {
        return activeTasks.keySet().stream().toList();
    }

    @VisibleForTesting
    MultipartUploadStatus getMultipartStatusByStatusCode(int statusCode) {
        // Codes of 500 and above count as server-side failures and are retryable. For example, 503
        // gives RetryableError and 404 gives NonRetryableError.
        return statusCode >= 500 ? MultipartUploadStatus.RetryableError : MultipartUploadStatus.NonRetryableError;
    }

    private boolean isChecksumsExists(MultipartUploadData data) {
        return (data.getSha1() != null && data.getSha2() != null && data.getMd5() != null && data.getSize() > 0);
    }

    /**
     * Indicates whether multipart upload functionality is supported by this service provider.
     *
     * @return true, as this service provider supports multipart uploads.
     */
    @Override
    public boolean isMultipartUploadSupported() {
        return true;
    }
}
