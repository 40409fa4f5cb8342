// Stand-in for the maker's common library (org.jalrenor.common.concurrency), written for this project.
package org.jalrenor.common.concurrency;

import java.util.concurrent.TimeUnit;

/**
 * A lock on one key, obtained from a {@link ConflictsGuard}.
 */
public interface ConflictGuard {

    boolean tryToLock(long timeout, TimeUnit timeUnit) throws InterruptedException;

    void unlock();

    void forceUnlock();

    boolean isLocked();
}
