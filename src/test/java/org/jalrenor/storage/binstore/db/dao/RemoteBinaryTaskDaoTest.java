package org.jalrenor.storage.binstore.db.dao;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.SQLException;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jalrenor.storage.DbType;
import org.jalrenor.storage.DerbyTestDb;
import org.jalrenor.storage.binstore.db.entity.RemoteBinaryTask;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RemoteBinaryTaskDaoTest {

    private static final String SHA1_A = "a".repeat(40);
    private static final String SHA1_B = "b".repeat(40);
    private static final long HOUR = Duration.ofHours(1).toMillis();

    private RemoteBinaryTaskDao dao;

    @BeforeEach
    void setUp() throws SQLException {
        dao = new RemoteBinaryTaskDao(DerbyTestDb.createJdbcHelper(), DbType.DERBY);
        // Each test relies on starting with only these two tasks, ids 1 and 2.
        dao.add(1, SHA1_A, "repo", "http://remote/a");
        dao.add(2, SHA1_B, "repo", null);
    }

    private List<RemoteBinaryTask> batch(String server, long size, int maxCount, Duration delay, long maxExecMs,
                                         String... liveServers) throws SQLException {
        return dao.getTasks(server, size, maxCount, delay, 2, maxExecMs, new HashSet<>(Set.of(liveServers)));
    }

    private static List<Long> ids(List<RemoteBinaryTask> tasks) {
        return tasks.stream().map(RemoteBinaryTask::getId).toList();
    }

    @Test
    void batchesAllocateBackOffAndTakeOver() throws SQLException {
        RemoteBinaryTask added = dao.getById(1);
        // The stored hash is String.hashCode of the URL. A null URL is stored with hash 0.
        assertEquals("http://remote/a".hashCode(), added.getRemoteUrlHash());
        assertNull(added.getServerId());
        assertEquals(0, dao.getById(2).getRemoteUrlHash());

        List<RemoteBinaryTask> first = batch("s1", 1, 3, Duration.ZERO, HOUR);
        assertEquals(1, first.size());
        // Batch size 1 returns one task, and the next batch returns the other: 3 − id gives it.
        // For example, if task 1 came first, task 2 comes now.
        assertEquals(Set.of(3L - first.get(0).getId()), Set.copyOf(ids(batch("s1", 10, 3, Duration.ZERO, HOUR))));
        RemoteBinaryTask allocated = dao.getById(1);
        assertEquals("s1", allocated.getServerId());
        // Allocation stamps the server and start time and counts one run.
        assertEquals(1, allocated.getCount());
        assertNotNull(allocated.getStartTime());

        // allocated to a live server and not expired: nothing; expired or the server gone: taken over
        assertTrue(batch("s2", 10, 3, Duration.ZERO, HOUR, "s1").isEmpty());
        // A maxExecMs of -1 makes every allocation expired, so s2 takes both tasks even though s1
        // is live.
        assertEquals(Set.of(1L, 2L), Set.copyOf(ids(batch("s2", 10, 3, Duration.ZERO, -1, "s1"))));
        // With no live servers, s2 counts as gone, so s1 takes both back.
        assertEquals(Set.of(1L, 2L), Set.copyOf(ids(batch("s1", 10, 3, Duration.ZERO, HOUR))));
        assertEquals("s1", dao.getById(2).getServerId());

        // max count: both tasks ran 3 times now
        assertTrue(batch("s2", 10, 3, Duration.ZERO, -1).isEmpty());
        assertEquals(2, batch("s2", 10, 4, Duration.ZERO, -1).size());

        // free tasks are due after count * delay from their creation time
        dao.deAllocateById(1);
        assertNull(dao.getById(1).getServerId());
        assertTrue(batch("s3", 10, 5, Duration.ofMillis(HOUR), HOUR, "s2").isEmpty());
        assertEquals(List.of(1L), ids(batch("s3", 10, 5, Duration.ZERO, HOUR, "s2")));
        dao.deAllocateByServerId("s3");
        dao.deAllocateByServerId("s2");
        // De-allocating by server clears both the server and the start time.
        assertTrue(dao.getAll().stream().allMatch(task -> task.getServerId() == null && task.getStartTime() == null));
    }

    @Test
    void removeAndTasksBySha1() throws SQLException {
        dao.add(3, SHA1_A, "other", null);
        assertFalse(dao.getTasks(SHA1_A).isEmpty());
        assertEquals(SHA1_B, dao.getTasks(SHA1_B).get(0).getSha1());
        dao.remove(2);
        assertNull(dao.getById(2));
        assertTrue(dao.getTasks(SHA1_B).isEmpty());
        // Task 2 is already gone, so only task 1 of "repo" is deleted.
        assertEquals(1, dao.deleteAllTasksPerRepo("repo"));
        assertEquals(List.of(3L), ids(dao.getAll()));
    }

    @Test
    void failedTasksCountsPagesReplayAndDelete() throws SQLException {
        dao.add(3, SHA1_A, "repo", null);
        dao.add(4, SHA1_A, "other", null);
        for (long id : List.of(1L, 2L, 3L)) {
            for (int i = 0; i < 2; i++) {
                // Tasks 1–3 reach count 2 and task 4 stays at 0. With a threshold of 2, the first
                // three count as failing and task 4 as in progress.
                dao.allocate(id, "s1");
            }
        }
        long later = System.currentTimeMillis() + HOUR;
        assertEquals(0, dao.getInProgressTasksCountByRepo("repo", later, 2));
        assertEquals(3, dao.getFailingTasksCountByRepo("repo", later, 2));
        assertEquals(1, dao.getInProgressTasksCountByRepo("other", later, 2));
        // With a time of 0, no task counts as failing.
        assertEquals(0, dao.getFailingTasksCountByRepo("repo", 0, 2));
        // true groups in-progress tasks by repo, and false groups failing tasks.
        assertEquals(Map.of("other", 1L), dao.getTasksCountByType(later, 2, true));
        assertEquals(Map.of("repo", 3L), dao.getTasksCountByType(later, 2, false));

        // These are pages of 2 ordered by id, from offset 0 and then from offset 2.
        assertEquals(List.of(1L, 2L), ids(dao.getFailingTasks(2, "repo", 2, 0)));
        assertEquals(List.of(3L), ids(dao.getFailingTasks(2, "repo", 2, 2)));
        assertTrue(dao.getFailingTasks(2, "other", 10, 0).isEmpty());

        // Replaying with a sha1 resets only that sha1's tasks (task 2): the count goes to 0 and
        // the server is cleared.
        assertEquals(1, dao.replayTasks(2, "repo", SHA1_B));
        RemoteBinaryTask replayed = dao.getById(2);
        assertEquals(0, replayed.getCount());
        assertNull(replayed.getServerId());
        // A null sha1 replays the rest of the repo, tasks 1 and 3.
        assertEquals(2, dao.replayTasks(2, "repo", null));
        assertEquals(3, dao.getInProgressTasksCountByRepo("repo", later, 2));

        dao.allocate(1, "s1");
        dao.allocate(2, "s1");
        // Tasks 1 and 2 are at count 1 and tasks 3 and 4 at 0, so at threshold 1 only task 1
        // matches "repo" with SHA1_A.
        assertEquals(1, dao.deleteTasks(1, "repo", SHA1_A) + dao.deleteTasks(1, "other", SHA1_A));
        // With an empty sha1, task 2 of SHA1_B is deleted as well.
        assertEquals(1, dao.deleteTasks(1, "repo", ""));
        assertEquals(Set.of(3L, 4L), Set.copyOf(ids(dao.getAll())));
    }
}
