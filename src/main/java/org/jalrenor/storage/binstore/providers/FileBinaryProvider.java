package org.jalrenor.storage.binstore.providers;

import jakarta.annotation.Nonnull;

import java.io.File;

import org.jalrenor.storage.binstore.ifc.provider.BinaryProvider;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderFileCollectionSupport;
import org.jalrenor.storage.binstore.providers.base.FileProviderStrategy;

/**
 * For providers that are based on local files.
 */
public interface FileBinaryProvider extends BinaryProvider, FileProviderStrategy, BinaryProviderFileCollectionSupport {

    /**
     * Redeclared as non-null; FileProviderStrategy leaves the binaries directory unannotated.
     */
    @Override
    @Nonnull
    File getBinariesDir();

    /**
     * Redeclared so the non-null result holds through this interface.
     */
    @Override
    @Nonnull
    File getFile(String sha1);

    /**
     * @return false if the provider needs to be accessed through another node
     */
    boolean isAccessibleShallow();

}
