/*
 * Stores remote-binary tasks in one table and hands them out to servers in batches. add inserts a
 * row with count 0 and no owner. getTasks selects due rows with a dialect-specific query from
 * getNextBatchQuery and getNextBatchWhereSection, then allocate stamps each row with start_time
 * and the owning server and increments count. Rows whose count reaches the retry limit are no
 * longer selected: replayTasks resets them, while deleteTasks and deleteAllTasksPerRepo remove
 * them. The count queries group rows by repo for reporting. The only shared state is the injected
 * JdbcHelper and DbType, and the SQL that depends on the dialect is built with QueryWriter.
 */
package org.jalrenor.storage.binstore.db.dao;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.storage.DbType;
import org.jalrenor.storage.JdbcHelper;
import org.jalrenor.storage.binstore.db.entity.RemoteBinaryTask;
import org.jalrenor.storage.util.querybuilder.QueryWriter;

/**
 * Handles all CRUD operations on the binaries_tasks table.
 */
@Slf4j
@SuppressWarnings({"SqlResolve", "squid:S3776", "SqlNoDataSourceInspection", "squid:S1192"})
public class RemoteBinaryTaskDao {

    // The column order here is also the bind order of the eight arguments passed by add and the
    // order task() reads columns by name.
    public static final String COLUMNS = "id, sha1, time, local_repo_key, remote_url_hash, start_time, count, server_id";
    public static final String TABLE_NAME = "binaries_tasks";

    private static final String INSERT_SQL = String.format("INSERT INTO %s (%s) VALUES (?, ?, ?, ?, ?, ?, ?, ?)", TABLE_NAME, COLUMNS);
    private static final String SELECT_ALL_SQL = String.format("SELECT %s FROM %s", COLUMNS, TABLE_NAME);
    private static final String SELECT_BY_ID_SQL = SELECT_ALL_SQL + " WHERE id = ?";
    private static final String DELETE_BY_ID_SQL = String.format("DELETE FROM %s WHERE id = ?", TABLE_NAME);

    // count is incremented on every allocation, so it counts how many times a task was handed out,
    // not how many times it failed.
    private static final String ALLOCATE_SQL = String.format(
            "UPDATE %s SET start_time=?, count=count+1, server_id=? WHERE id=?",
            TABLE_NAME
    );
    // Replaying resets count to 0 and clears the owner but keeps time, so the backoff becomes zero
    // and the row is due on the next batch.
    private static final String REPLAY_FAILED_BY_REPO_SQL = String.format("""
            UPDATE %s SET count = 0, start_time=NULL, server_id=NULL
            WHERE count = ? AND local_repo_key = ?
            """, TABLE_NAME);
    private static final String REPLAY_FAILED_BY_REPO_AND_SHA_SQL = String.format("""
            UPDATE %s SET count = 0, start_time=NULL, server_id=NULL
            WHERE count = ? AND local_repo_key = ? AND sha1 = ?
            """, TABLE_NAME);
    // Only rows whose count equals the given value exactly are deleted, i.e. tasks that reached
    // the retry limit.
    private static final String DELETE_FAILED_BY_REPO_SQL = String.format(
            "DELETE FROM %s WHERE count = ? AND local_repo_key = ?", TABLE_NAME);
    private static final String DELETE_FAILED_BY_REPO_AND_SHA_SQL = String.format(
            "DELETE FROM %s WHERE count = ? AND local_repo_key = ? AND sha1 = ?", TABLE_NAME);
    private static final String DELETE_ALL_TASKS_BY_REPO = String.format(
            "DELETE FROM %s WHERE local_repo_key = ?", TABLE_NAME);
    // Releases a task but keeps its count, so the retry number and its backoff carry over to the
    // next pickup.
    private static final String DEALLOCATE_BY_ID_SQL = String.format(
            "UPDATE %s SET start_time=NULL, server_id=NULL WHERE id=?",
            TABLE_NAME
    );
    // Releases every task held by one server at once.
    private static final String DEALLOCATE_BY_SERVER_ID_SQL = String.format(
            "UPDATE %s SET start_time=NULL, server_id=NULL WHERE server_id=?",
            TABLE_NAME
    );
    // Built per instance rather than statically because QueryWriter output depends on dbType.
    private final String selectBySha1Sql;

    // count(count) counts rows with a non-null count per repo; time is the creation time in ms,
    // compared against the caller's cutoff.
    private static final String SELECT_COUNT_ALL_ERRORS_NOT_IN_MAX_RETRY = String.format("select count(count) as tasks, local_repo_key from %s where time < ? " +
            "and count < ? group by local_repo_key", TABLE_NAME);
    private static final String SELECT_COUNT_ERRORS_BY_REPO_NOT_IN_MAX_RETRY = String.format("select count(count) as tasks, local_repo_key from %s " +
            "where local_repo_key=? and time < ? and count<? group by local_repo_key", TABLE_NAME);
    private static final String SELECT_COUNT_ALL_ERRORS_IN_MAX_RETRY = String.format("select count(count) as tasks, local_repo_key from %s where time < ? " +
            "and count = ? group by local_repo_key", TABLE_NAME);
    private static final String SELECT_COUNT_ERRORS_BY_REPO_IN_MAX_RETRY = String.format("select count(count) as tasks, local_repo_key from %s " +
            "where local_repo_key=? and time < ? and count=? group by local_repo_key", TABLE_NAME);

    private final DbType dbType;
    private final JdbcHelper jdbcHelper;

    public RemoteBinaryTaskDao(JdbcHelper jdbcHelper, DbType dbType) {
        this.jdbcHelper = jdbcHelper;
        this.dbType = dbType;
        this.selectBySha1Sql = new QueryWriter(dbType)
                .select(COLUMNS)
                .from(TABLE_NAME)
                .where("sha1 = ?")
                .build();
    }

    public void add(long id, @NonNull String sha1, @NonNull String localRepoKey, @Nullable String remoteUrl)
            throws SQLException {
        // time records creation in epoch millis and is the base of the retry backoff;
        // remote_url_hash stores String.hashCode of the URL, or null when the URL is blank.
        jdbcHelper.executeUpdate(INSERT_SQL, id, sha1, System.currentTimeMillis(), localRepoKey,
                StringUtils.isBlank(remoteUrl) ? null : remoteUrl.hashCode(), /* startTime */ null, /* count */ 0, /* serverId */ null);
        log.debug("Created RemoteBinaryTask sha1: {}, localRepoKey: {}, remoteUrl: {}", sha1, localRepoKey, remoteUrl);
    }

    public void allocate(long id, @NonNull String serverId) throws SQLException {
        log.debug("Allocating RemoteBinaryTask id: {}, serverId: {}", id, serverId);
        // start_time is set to now so the row can be taken over once start_time +
        // maximumExecTimeMs has passed.
        jdbcHelper.executeUpdate(ALLOCATE_SQL, System.currentTimeMillis(), serverId, id);
    }

    public void deAllocateById(long id) throws SQLException {
        log.debug("DeAllocating RemoteBinaryTask id: {}", id);
        jdbcHelper.executeUpdate(DEALLOCATE_BY_ID_SQL, id);
    }

    public void deAllocateByServerId(@NonNull String serverId) throws SQLException {
        log.debug("Resetting RemoteBinaryTasks serverId: {}", serverId);
        jdbcHelper.executeUpdate(DEALLOCATE_BY_SERVER_ID_SQL, serverId);
    }

    public void remove(long id) throws SQLException {
        log.debug("Deleting RemoteBinaryTask id: {}", id);
        jdbcHelper.executeUpdate(DELETE_BY_ID_SQL, id);
    }

    @Nullable
    public RemoteBinaryTask getById(long id) throws SQLException {
        // id is expected to match at most one row; only the first is read and null is returned
        // when none match.
        try (ResultSet rs = jdbcHelper.executeSelect(SELECT_BY_ID_SQL, id)) {
            if (rs.next()) {
                return task(rs);
            }
            return null;
        }
    }

    @Nonnull
    public List<RemoteBinaryTask> getAll() throws SQLException {
        List<RemoteBinaryTask> tasks = new ArrayList<>();
        try (ResultSet rs = jdbcHelper.executeSelect(SELECT_ALL_SQL)) {
            while (rs.next()) {
                tasks.add(task(rs));
            }
        }
        return tasks;
    }

    // Returns a non-null list, empty when nothing is due; each returned task is already allocated
    // to serverId.
    @Nullable
    public List<RemoteBinaryTask> getTasks(@NonNull String serverId, long batchSize, int maxExecutionsCount,
                                           Duration firstRetryDelay, int retryBackoffBase, long maximumExecTimeMs,
                                           Set<String> serverIds) throws SQLException {
        String nextSql = this.getNextBatchQuery(batchSize);
        List<RemoteBinaryTask> tasks = new ArrayList<>();
        // The caller's set is mutated and must be mutable; adding this server keeps its own live
        // rows out of the NOT IN takeover branch.
        serverIds.add(serverId);
        // A single now value is used for both the backoff and the expiry comparisons so they agree
        // within one query.
        long now = System.currentTimeMillis();

        try (ResultSet rs = executeTasksQuery(nextSql, maxExecutionsCount, firstRetryDelay, retryBackoffBase,
                maximumExecTimeMs, serverIds, now)) {
            while (rs.next()) {
                RemoteBinaryTask task = task(rs);
                // Each row is allocated as it is read, which sets server_id and start_time so
                // other callers skip it until its execution time expires.
                this.allocate(task.getId(), serverId);
                tasks.add(task);
            }
        }
        return tasks;
    }

    private ResultSet executeTasksQuery(String nextSql, int maxExecutionsCount, Duration firstRetryDelay,
                                        int retryBackoffBase, long maximumExecTimeMs, Set<String> serverIds, long now)
            throws SQLException {
        // Bind order follows the placeholders in getNextBatchWhereSection: count limit, backoff
        // values, now, max exec time, now, server ids. Derby's backoff expression has no base
        // parameter, so it gets one argument fewer.
        if (DbType.DERBY.equals(dbType)) {
            return jdbcHelper.executeSelect(nextSql, maxExecutionsCount, firstRetryDelay.toMillis(), now,
                    maximumExecTimeMs, now, serverIds);
        } else {
            return jdbcHelper.executeSelect(nextSql, maxExecutionsCount, firstRetryDelay.toMillis(), retryBackoffBase,
                    now, maximumExecTimeMs, now, serverIds);
        }
    }

    private String getNextBatchQuery(long batchSize) {
        String nextSql = new QueryWriter(dbType)
                .select(COLUMNS)
                .from(TABLE_NAME)
                .where(getNextBatchWhereSection())
                .orderBy("time").limit(batchSize)
                .build();
        // On PostgreSQL, SKIP LOCKED lets concurrent servers pass over rows another selector has
        // locked. On MySQL/MariaDB, plain FOR UPDATE makes them wait. Other dialects get no lock
        // clause.
        if (DbType.POSTGRESQL.equals(dbType)) {
            nextSql += " FOR UPDATE SKIP LOCKED";
        } else if (DbType.MYSQL.equals(dbType) || DbType.MARIADB.equals(dbType)) {
            nextSql += " FOR UPDATE";
        }
        return nextSql;
    }

    // Unallocated tasks become due after a backoff counted from their creation time:
    // firstRetryDelay * (retryBackoffBase^count - 1), or count * firstRetryDelay on Derby.
    // Allocated tasks are taken over once their execution time expired or their server is gone.
    @NonNull
    private String getNextBatchWhereSection() {
        // Example with firstRetryDelay 1000 ms and count 3: base 2 gives 1000 * (2^3 - 1) = 7000
        // ms after time, while Derby gives 3 * 1000 = 3000 ms. With count 0 both give 0, so new
        // rows are due at once.
        String backoffDuration = DbType.DERBY.equals(dbType) ? "CAST(count AS INT)  * ?" : "? * (power(?, count) - 1)";
        // The # marks where the serverIds collection, bound last in executeTasksQuery, goes. A
        // task held by a server missing from that set is eligible even if its execution time has
        // not expired.
        return String.format("count < ?\n" +
                "AND (\n" +
                "     (server_id IS NULL AND time + (%s) <= ?)\n" +
                "      OR (server_id IS NOT NULL\n" +
                "          AND ((start_time + ? < ?) OR (server_id NOT IN (#))\n" +
                "         )\n" +
                "     )\n" +
                "    )\n", backoffDuration);
    }

    // start_time is read as a Long object so an unallocated row keeps null; getInt turns a null
    // remote_url_hash into 0.
    private RemoteBinaryTask task(ResultSet rs) throws SQLException {
        return RemoteBinaryTask.builder()
                .id(rs.getLong("id"))
                .sha1(rs.getString("sha1"))
                .time(rs.getLong("time"))
                .localRepoKey(rs.getString("local_repo_key"))
                .remoteUrlHash(rs.getInt("remote_url_hash"))
                .startTime(rs.getObject("start_time", Long.class))
                .count(rs.getInt("count"))
                .serverId(rs.getString("server_id"))
                .build();
    }

    /**
     * @param sha1 sha1 to get associated tasks
     * @return List containing the remote binary tasks.
     * @throws SQLException on DB errors
     * */
    public List<RemoteBinaryTask> getTasks(String sha1) throws SQLException {
        // Returns every task for the sha1 regardless of count or owner; the list is empty when
        // none match.
        List<RemoteBinaryTask> remoteBinaryTasks = new ArrayList<>();
        try (ResultSet rs = jdbcHelper.executeSelect(selectBySha1Sql, sha1)) {
            while (rs.next()) {
                RemoteBinaryTask task = task(rs);
                remoteBinaryTasks.add(task);
            }
        }
        return remoteBinaryTasks;
    }

    /**
     * gets the count of in progress tasks of a single repo
     *
     * @param repoKey current repo
     * @param currentTime attribute of query
     * @param maxRetry max retry of binary task
     * @return number of in progress tasks of the repo
     * @throws SQLException on DB errors
     */
    public long getInProgressTasksCountByRepo(String repoKey, long currentTime, long maxRetry) throws SQLException {
        long tasks = 0;
        // Grouping by local_repo_key under a single-repo filter yields at most one row; when there
        // is none the count stays 0. In progress here means count below maxRetry and created
        // before currentTime.
        try (ResultSet rs = jdbcHelper.executeSelect(SELECT_COUNT_ERRORS_BY_REPO_NOT_IN_MAX_RETRY, repoKey, currentTime, maxRetry)) {
            if (rs.next()) {
                tasks = rs.getLong("tasks");
            }
        }
        return tasks;
    }

    /**
     * @return tasks counts per repo, of in progress tasks or of tasks in max retry
     */
    public Map<String, Long> getTasksCountByType(long currentTime, long maxRetry, boolean inProgress) throws SQLException {
        Map<String, Long> repoTasksCounts = new HashMap<>();
        // inProgress picks count < maxRetry, otherwise count = maxRetry. The map only has keys for
        // repos with at least one matching row, so a missing repo means zero.
        String sqlQuery = inProgress ? SELECT_COUNT_ALL_ERRORS_NOT_IN_MAX_RETRY : SELECT_COUNT_ALL_ERRORS_IN_MAX_RETRY;
        try (ResultSet rs = jdbcHelper.executeSelect(sqlQuery, currentTime, maxRetry)) {
            while (rs.next()) {
                String repoKey = rs.getString("local_repo_key");
                long tasks = rs.getLong("tasks");
                repoTasksCounts.put(repoKey, tasks);

            }
        }
        return repoTasksCounts;
    }

    /**
     * @param maxRetry max retry count
     * @param repoName repository of the tasks
     * @param limit limit results
     * @param offset results offset
     * @return List of failing tasks
     * @throws SQLException on DB errors
     */
    public List<RemoteBinaryTask> getFailingTasks(long maxRetry, @NonNull String repoName,
                                                  long limit, long offset) throws SQLException {
        List<RemoteBinaryTask> remoteBinaryTasks = new ArrayList<>();
        // Ordering by id gives stable pages across offset/limit calls. Only tasks whose count
        // equals maxRetry exactly are listed.
        String select = new QueryWriter(dbType)
                .select(COLUMNS)
                .from(TABLE_NAME)
                .where("count = ? AND local_repo_key = ?")
                .orderBy("id").offset(offset).limit(limit).build();

        try (ResultSet rs = jdbcHelper.executeSelect(select, maxRetry, repoName)) {
            while (rs.next()) {
                RemoteBinaryTask task = task(rs);
                remoteBinaryTasks.add(task);
            }
        }
        return remoteBinaryTasks;
    }

    /**
     * @param maxRetry max retry count
     * @param repoName repository of the tasks
     * @param sha1 sha1 for file to replay tasks for
     * @return num of rows affected
     * @throws SQLException on DB error
     */
    public int replayTasks(long maxRetry, @NonNull String repoName, @Nullable String sha1) throws SQLException {
        // A null or blank sha1 widens the replay to every maxed-out task of the repo.
        if (StringUtils.isNotBlank(sha1)) {
            log.debug("Replaying tasks for repo={}, sha1={}", repoName, sha1);
            return jdbcHelper.executeUpdate(REPLAY_FAILED_BY_REPO_AND_SHA_SQL, maxRetry, repoName, sha1);
        } else {
            log.debug("Replaying tasks for repo={}", repoName);
            return jdbcHelper.executeUpdate(REPLAY_FAILED_BY_REPO_SQL, maxRetry, repoName);
        }
    }

    /**
     * @param maxRetry max retry count
     * @param repoName repository of the tasks
     * @param sha1 sha1 for file to delete the tasks for
     * @return num of rows affected
     * @throws SQLException on DB error
     */
    public int deleteTasks(long maxRetry, @NonNull String repoName, @Nullable String sha1) throws SQLException {
        // As in replayTasks, a blank sha1 deletes every maxed-out task of the repo, not just one
        // file's.
        if (StringUtils.isNotBlank(sha1)) {
            log.debug("Deleting tasks for repo={}, sha1={}", repoName, sha1);
            return jdbcHelper.executeUpdate(DELETE_FAILED_BY_REPO_AND_SHA_SQL, maxRetry, repoName, sha1);
        } else {
            log.debug("Deleting tasks for repo={}", repoName);
            return jdbcHelper.executeUpdate(DELETE_FAILED_BY_REPO_SQL, maxRetry, repoName);
        }
    }

    /**
     * Delete all the tasks for the given repository
     * @param repoName the repository name to delete the tasks
     * @return the number of rows affected
     * @throws SQLException on DB error
     */
    public int deleteAllTasksPerRepo(String repoName) throws SQLException{
        log.debug("Deleting all tasks for repo={}", repoName);
        // Deletes regardless of count or owner, including tasks currently allocated to a server.
        return jdbcHelper.executeUpdate(DELETE_ALL_TASKS_BY_REPO, repoName);
    }

    /**
     * @param repoKey current repo
     * @param currentTime attribute of query
     * @param maxRetry max retry of binary task
     * @return tasks in max retry
     * @throws SQLException on DB errors
     */
    public long getFailingTasksCountByRepo(String repoKey, long currentTime, long maxRetry) throws SQLException {
        long tasks = 0L;
        // Same shape as getInProgressTasksCountByRepo but with count equal to maxRetry, so it
        // returns 0 when the repo has no maxed-out tasks.
        try (ResultSet rs = jdbcHelper.executeSelect(SELECT_COUNT_ERRORS_BY_REPO_IN_MAX_RETRY, repoKey, currentTime, maxRetry)) {
            if (rs.next()) {
                tasks = rs.getLong("tasks");
            }
        }
        return tasks;
    }
}
