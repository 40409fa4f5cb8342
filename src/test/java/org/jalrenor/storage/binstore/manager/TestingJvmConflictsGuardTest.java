package org.jalrenor.storage.binstore.manager;

import static java.util.concurrent.TimeUnit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jalrenor.common.concurrency.ConflictGuard;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TestingJvmConflictsGuardTest {

    private final TestingJvmConflictsGuard guard = new TestingJvmConflictsGuard();
    /**
     * Locks belong to the thread that took them, so contention is checked from a second thread.
     */
    private final ExecutorService otherThread = Executors.newSingleThreadExecutor();

    @AfterEach
    void stop() {
        otherThread.shutdownNow();
    }

    @Test
    void aKeyLockedByOneThreadCannotBeTakenByAnother() throws Exception {
        assertTrue(guard.tryToLock("sha1-a", 1, SECONDS));
        assertTrue(guard.isLocked("sha1-a"));
        assertFalse(lockInOtherThread("sha1-a"));
        // The other thread keeps holding sha1-b; it does not block sha1-a.
        assertTrue(lockInOtherThread("sha1-b"), "keys are locked apart");

        guard.unlock("sha1-a");
        assertFalse(guard.isLocked("sha1-a"));
        // From here the other thread holds sha1-a, so unlocking it from this thread throws.
        assertTrue(lockInOtherThread("sha1-a"));
        assertThrows(IllegalMonitorStateException.class, () -> guard.unlock("sha1-a"), "only the holder unlocks");
    }

    @Test
    void aGuardLocksItsKey() throws Exception {
        ConflictGuard lock = guard.getLock("sha1-c");
        assertTrue(lock.tryToLock(1, SECONDS));
        assertTrue(lock.isLocked() && guard.isLocked("sha1-c"));
        assertFalse(lockInOtherThread("sha1-c"));
        lock.unlock();
        assertFalse(guard.isLocked("sha1-c"));
    }

    private boolean lockInOtherThread(String key) throws Exception {
        // A 50 ms wait keeps failed attempts short, and the 5 s bound stops a hung thread from
        // stalling the test.
        return otherThread.submit(() -> guard.tryToLock(key, 50, MILLISECONDS)).get(5, SECONDS);
    }
}
