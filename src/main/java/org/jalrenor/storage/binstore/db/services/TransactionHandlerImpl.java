package org.jalrenor.storage.binstore.db.services;

import java.util.function.Supplier;

import org.jalrenor.storage.binstore.service.TransactionHandler;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * A Spring bean whose method runs in a Spring transaction when the host enables transaction management;
 * without it the work runs as it is.
 */
public class TransactionHandlerImpl implements TransactionHandler {

    /**
     * The annotation acts only on calls through the Spring proxy. A call from inside this class
     * runs without a transaction.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public <T> T executeInTransaction(Supplier<T> work) {
        return work.get();
    }
}
