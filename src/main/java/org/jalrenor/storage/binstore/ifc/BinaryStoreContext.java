package org.jalrenor.storage.binstore.ifc;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

import org.jalrenor.storage.concurrent.BinaryStoreExecutorFactory;

/**
 * What a tenant's providers share at run time: the tenant and the executors of the binary store.
 */
@Getter
@ToString
@AllArgsConstructor
public class BinaryStoreContext {

    private final String tenantId;
    private final BinaryStoreExecutorFactory executorFactory;
}
