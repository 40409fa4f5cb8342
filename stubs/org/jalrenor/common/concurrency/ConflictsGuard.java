// Stand-in for the maker's common library (org.jalrenor.common.concurrency), written for this project.
package org.jalrenor.common.concurrency;

import java.util.concurrent.TimeUnit;

/**
 * Per-key locks guarding conflicting work on the same key.
 */
public interface ConflictsGuard<K> {

    boolean tryToLock(K key, long timeout, TimeUnit timeUnit) throws InterruptedException;

    void unlock(K key);

    void forceUnlock(K key);

    boolean isLocked(K key);

    ConflictGuard getLock(K key);
}
