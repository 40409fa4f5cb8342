/*
 * Builds storage information for a directory by delegating to StorageInfoImpl.createFrom, and
 * holds no state of its own.
 */
package org.jalrenor.storage.binstore.providers;

import java.io.File;

import org.jalrenor.storage.binstore.common.StorageInfoImpl;
import org.jalrenor.storage.binstore.ifc.model.StorageInfo;

/**
 * Provides information about binary storage.
 *
 */
public class StorageInfoProviderImpl implements StorageInfoProvider {

    @Override
    public StorageInfo provide(File dir) {
        return StorageInfoImpl.createFrom(dir);
    }
}
