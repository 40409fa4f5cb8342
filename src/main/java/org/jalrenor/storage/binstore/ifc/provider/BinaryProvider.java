package org.jalrenor.storage.binstore.ifc.provider;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.InputStream;

import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.ifc.BinaryProviderInfo;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryTreeElement;
import org.jalrenor.storage.binstore.ifc.model.StorageInfo;

/**
 * A link of a tenant's provider chain: it keeps binaries by sha1 and hands what it lacks to the next provider.
 */
public interface BinaryProvider {

    /**
     * @return the id of the provider in the chain config
     */
    String getId();

    /**
     * @return the next provider of the chain, or null for the last one
     */
    @Nullable
    BinaryProvider next();

    /**
     * @return the content of the binary, from this provider or the first one down the chain that has it
     * @throws BinaryNotFoundException when no provider of the chain has it
     */
    @Nonnull
    InputStream getStream(BinaryElementRequest request);

    /**
     * @return whether this provider or one down the chain has the binary
     */
    boolean exists(String sha1);

    /**
     * Deletes the binary here and down the chain.
     *
     * @return false if a provider that has the binary failed to delete it
     */
    boolean delete(String sha1);

    /**
     * @return the space of the storage that holds this provider's binaries, or null when it has none to report
     */
    @Nullable
    StorageInfo getStorageInfo();

    /**
     * @return this provider's info for display, the next provider's as its next element
     */
    @Nonnull
    BinaryTreeElement<BinaryProviderInfo> getBinaryProvidersInfo();
}
