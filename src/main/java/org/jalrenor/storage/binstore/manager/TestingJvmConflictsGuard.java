/*
 * Keeps one ReentrantLock per string key in a Guava loading cache and implements each
 * ConflictsGuard operation by passing it to that key's lock. Every method, including isLocked and
 * unlock, goes through locks.get, so touching an unknown key builds and stores a fresh unlocked
 * lock first. Locks are per thread and reentrant, so the thread that locked a key must be the one
 * that releases it.
 */
package org.jalrenor.storage.binstore.manager;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.jalrenor.common.concurrency.ConflictGuard;
import org.jalrenor.common.concurrency.ConflictsGuard;

public class TestingJvmConflictsGuard implements ConflictsGuard<String> {

    /**
     * Soft values let the collector drop a lock under memory pressure, and expiry removes a key
     * about 13.9 days (1200000 s) after its last access; either way the next get builds a new
     * lock.
     */
    private final LoadingCache<String, ReentrantLock> locks = CacheBuilder.newBuilder()
            .initialCapacity(2000)
            .softValues()
            .expireAfterAccess(1200000, TimeUnit.SECONDS)
            .build(
                    new CacheLoader<String, ReentrantLock>() {
                        @Override
                        public ReentrantLock load(String key) throws Exception {
                            return new ReentrantLock();
                        }
                    }
            );


    @Override
    public void unlock(String sha1) {
        try {
            // ReentrantLock.unlock throws IllegalMonitorStateException when the calling thread
            // does not hold the lock; ExecutionException only wraps a failure of the cache loader.
            locks.get(sha1).unlock();
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void forceUnlock(String sha1) {
        try {
            // Calls the same unlock as unlock(sha1), so it releases one hold of the calling
            // thread.
            locks.get(sha1).unlock();
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean tryToLock(String sha1, long timeout, TimeUnit timeoutUnit) throws InterruptedException {
        try {
            // Waits up to the timeout; a thread that already holds the key succeeds at once and
            // raises its hold count, so each success needs its own unlock.
            return locks.get(sha1).tryLock(timeout, timeoutUnit);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    public int size() {
        // The cache reports a long, approximate count that includes entries not yet evicted.
        return (int) locks.size();
    }

    @Override
    public boolean isLocked(String key) {
        try {
            return locks.get(key).isLocked();
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }


    public Set keySet() {
        // A live, raw-typed view of the cache keys.
        return locks.asMap().keySet();
    }

    @Override
    public ConflictGuard getLock(String sha1) {
        // The guard stores only the key and looks the lock up on every call, so it follows
        // whatever lock the cache holds at that moment.
        return new ConflictGuard() {
            @Override
            public boolean tryToLock(long timeout, TimeUnit timeUnit) throws InterruptedException {
                try {
                    return locks.get(sha1).tryLock(timeout, timeUnit);
                } catch (ExecutionException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void unlock() {
                try {
                    locks.get(sha1).unlock();
                } catch (ExecutionException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void forceUnlock() {
                try {
                    locks.get(sha1).unlock();
                } catch (ExecutionException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public boolean isLocked() {
                try {
                    return locks.get(sha1).isLocked();
                } catch (ExecutionException e) {
                    throw new RuntimeException(e);
                }
            }
        };
    }
}
