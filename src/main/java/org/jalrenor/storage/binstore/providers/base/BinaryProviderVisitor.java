/*
 * Visits a provider base and returns a result of any type the caller chooses.
 */
package org.jalrenor.storage.binstore.providers.base;

public interface BinaryProviderVisitor<T> {

    T visit(BinaryProviderBase binaryProviderBase);
}
