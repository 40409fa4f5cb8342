/*
 * Declares a binary provider that can process a federation task and reports failure by throwing
 * FederationClientException.
 */
package org.jalrenor.storage.binstore.providers.base;

import org.jalrenor.storage.binstore.exceptions.federation.FederationClientException;
import org.jalrenor.storage.binstore.ifc.provider.BinaryProvider;
import org.jalrenor.storage.common.FederationTaskModel;

public interface FederatedTaskHandler extends BinaryProvider {

    void handleTask(FederationTaskModel federationTask) throws FederationClientException;
}
