package org.jalrenor.storage.binstore.service;

import java.util.function.Supplier;

/**
 * Runs a piece of work in a transaction of the host's transaction manager.
 */
public interface TransactionHandler {

    /**
     * Runs the work in the current transaction, or in a new one if there is none; any exception rolls it back.
     *
     * @return the result of the work
     */
    <T> T executeInTransaction(Supplier<T> work);
}
