package org.jalrenor.storage.binstore;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.sql.SQLException;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.storage.StorageException;
import org.jalrenor.storage.binstore.exceptions.BinaryDbException;
import org.jalrenor.storage.binstore.ifc.BinaryService;
import org.jalrenor.storage.binstore.ifc.ClusterNode;
import org.jalrenor.storage.binstore.ifc.model.BinariesDirInfo;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;
import org.jalrenor.storage.binstore.ifc.model.StorageInfo;
import org.jalrenor.storage.binstore.manager.BinaryProviderManager;
import org.jalrenor.storage.binstore.providers.base.PersistedRemoteTask;
import org.jalrenor.storage.common.prune.PruneRequestModel;
import org.jalrenor.storage.common.prune.PruneStatusReport;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * {@link BinaryService} extension that includes operations which are internal to the binaries-service module
 */
public interface InternalBinaryService extends BinaryService, BinariesOptimizer {

    /**
     * Utility method for creating {@link BinaryElement} and storing it's info in the DB located on the given {@param providerIndex}
     *
     * @param sha2               Value of the sha2 checksum
     * @param providerIndex      Index of the provider to store the binary
     * @return {@link BinaryElement} containing precise info of the binary persisted
     */
    @Nullable
    BinaryElement addBinaryRecord(Map<String, String> attributes, String sha1, String sha2, String dataStreamProvider, long providerIndex);

    /**
     * Creates and inserts to database a new BinaryElement record
     * in a data transaction specific on the given provider index.
     *
     * @param sha1          - Sha1 of the binary.
     * @param sha2          - Sha2 of the binary.
     * @param fileName      - FileName of the binary.
     * @param providerIndex - Provider index of the storage point of the binary.
     * @return {@link BinaryElement} of the inserted record.
     * @throws StorageException if BinaryElement insertion failed.
     */
    @Nonnull
    BinaryElement insertRecordInDb(String sha1, String sha2, String fileName, long providerIndex) throws StorageException;

    /**
     * Manually removes any binary from FS and storage. Can be called too mark every binary to be deleted manually (in force mode)
     * Cannot be called while optimizer is running, this is ensured by the external service using it
     *
     * @param pruneRequest - Contains arguments for pruning such as amount of days...
     * @return Status report for the result of this prune request.
     */
    PruneStatusReport prune(@Nullable PruneRequestModel pruneRequest);

    /**
     * Returns info about the local and parent configuration for this binary provider service
     * Can return null if the caller in not authenticated
     *
     * @return BinariesDirInfo model containing the configs. Null if caller is not authenticated
     */
    @Nullable
    BinariesDirInfo getBinariesDirInfo();

    /**
     * Returns true if the local binary provider and all it's parent are configured for
     * cloud providers supporting redirection. (redirection + google cloud storage)
     *
     * @return True if all providers configured for cloud redirection otherwise false
     */
    boolean isCloudProviderSupportingRedirectionConfigured();

    StorageInfo getStorageInfoSummary();

    /**
     * @return BinaryProviderManager injected
     */
    BinaryProviderManager getBinaryProviderManager();

    /**
     * @return {@link Collection<BinaryElement>}
     */
    Collection<BinaryElement> findAllBinaries();

    /**
     * Checks if the concatenation of the {@param sha1} {@param sha2} already exists in the database.
     * Ignores duplicates if so.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    boolean updateSha2ForSha1(String sha1, String sha2) throws SQLException;

    /**
     * Unlike isCloudProviderSupportingRedirectionConfigured, this asks whether a redirection can
     * actually be generated, not only whether the providers are configured for it.
     */
    boolean canCloudProviderGenerateRedirection();

    /**
     * The answer is a per-provider response map rather than a single flag, because each provider
     * in the chain may report a different restore state.
     */
    BinaryProvidersResponseMap isFileRestoredFromColdStorage(BinaryElementRequest binaryRequest);

    /**
     * Counterpart of isFileRestoredFromColdStorage, which reports the state after this call.
     */
    void initiateRestoreFromColdStorage(BinaryElementRequest binaryRequest);

    /**
     * Returns the next remote tasks from the data DB.
     *
     * @param maxExecutionsCount   - max number of executions the task will do before we stop it from being retried.
     * @param firstRetryDelay      - first retry delay between task executions.
     * @param retryBackoffBase     - increasing base in seconds to be used during retries.
     * @param maximumExecTimeMs    - maximum time in milliseconds a task execution can be handled by a single node.
     * @return a list of tasks from the DB.
     */
    List<PersistedRemoteTask> getNextRemoteTaskFromDataDb(long batchSize, int maxExecutionsCount, Duration firstRetryDelay, int retryBackoffBase, long maximumExecTimeMs) throws SQLException;

    /**
     * Marks the tasks as allocated, and returns the collected batch of tasks.
     *
     * @param maxExecutionsCount   - max number of executions the task will do before we stop it from being retried.
     * @param firstRetryDelay      - first retry delay between task executions.
     * @param retryBackoffBase     - increasing base in seconds to be used during retries.
     * @param maximumExecTimeMs    - maximum time in milliseconds a task execution can be handled by a single node.
     * @return a batch of tasks to execute.
     */
    List<PersistedRemoteTask> getRemoteTasksBatch(long batchSize, int maxExecutionsCount, Duration firstRetryDelay, int retryBackoffBase, long maximumExecTimeMs) throws SQLException;

    /**
     * Insert a new re-uploading-2-remote-jfrog task into the local DB.
     *
     * @param task - Tasks to upload
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    void offerRemoteTask(PersistedRemoteTask task) throws SQLException;

    /**
     * avoid using this method explicitly.
     */
    boolean isFileExist(Map<String, String> attributes, String sha1);

    /**
     * Get the tasks by sha1.
     *
     * @param sha1 - The sha1 of the PersistedRemoteTask we need to retrieve.
     * @return the tasks with that sha1.
     */
    List<PersistedRemoteTask> getTasksBySha1(String sha1) throws SQLException;

    /**
     * Receives the full node list after a membership change, not only the nodes that were added or
     * removed.
     */
    void clusterTopologyChanged(List<ClusterNode> nodes);


    /**
     * Gives the total for paging through getSha1ForMissingSha2. For example, a count of 250 with a
     * pageSize of 100 means offsets 0, 100 and 200.
     */
    int getSha1ForMissingSha2Count() throws BinaryDbException;

    /**
     * The offset counts rows, not pages. If sha2 values are filled in between calls, the set
     * shrinks and later offsets can skip entries.
     */
    List<String> getSha1ForMissingSha2(int offset, int pageSize) throws BinaryDbException;

    List<Metric> collectMetrics();

    /**
     * REQUIRES_NEW suspends any caller transaction when this is called through a Spring proxy. The
     * delete then commits on its own, and a rollback by the caller does not undo it.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    boolean deleteBinary(String sha1);

    /**
     * @return True if federation is currently activated
     */
    boolean isFederatedV2Activated();

    boolean isRtfsEnabled();
}
