/*
 * Backs a generic persisted-task queue with the remote binary task storage. Fetching, looking up
 * and inserting tasks go through InternalBinaryService, which carries its own transaction and
 * allocation handling. Releasing a failed task and deleting a finished one call
 * RemoteBinaryTaskDao directly, using the task id.
 */
package org.jalrenor.storage.binstore;

import java.sql.SQLException;
import java.time.Duration;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.binstore.db.dao.RemoteBinaryTaskDao;
import org.jalrenor.storage.binstore.providers.base.PersistedRemoteTask;
import org.jalrenor.storage.binstore.providers.base.PersistedTaskManager;

@AllArgsConstructor
@Slf4j
public class PersistedTaskManagerImpl implements PersistedTaskManager<PersistedRemoteTask> {

    private RemoteBinaryTaskDao remoteBinaryTaskDao;
    private InternalBinaryService binaryService;

    /**
     * Delegates unchanged; the retry count, first delay, backoff base and execution-time limit
     * decide which tasks the binary service returns.
     */
    public List<PersistedRemoteTask> getTasks(long batchSize, int maxExecutionsCount, Duration firstRetryDelay, int retryBackoffBase, long maximumExecTimeMs) throws SQLException {
        return binaryService.getNextRemoteTaskFromDataDb(batchSize, maxExecutionsCount, firstRetryDelay, retryBackoffBase, maximumExecTimeMs);
    }

    public List<PersistedRemoteTask> getTasks(String sha1) throws SQLException {
        return binaryService.getTasksBySha1(sha1);
    }

    @Override
    public void put(PersistedRemoteTask task) throws SQLException {
        log.debug("Adding task: sha1={} repo={}", task.getSha1(), task.getRepoKey());
        binaryService.offerRemoteTask(task);
    }

    /**
     * On failure the task row is kept and only its allocation is released by id, unlike delete,
     * which removes it.
     */
    @Override
    public void updateError(PersistedRemoteTask task) throws SQLException {
        remoteBinaryTaskDao.deAllocateById(task.getId());
    }

    @Override
    public void delete(PersistedRemoteTask task) throws SQLException {
        log.debug("Removing task: id={} sha1={} repo={}", task.getId(), task.getSha1(), task.getRepoKey());
        remoteBinaryTaskDao.remove(task.getId());
    }
}
