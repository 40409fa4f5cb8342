package org.jalrenor.storage.binstore.providers;

import java.io.File;

import org.jalrenor.storage.binstore.ifc.model.StorageInfo;

/**
 * Provides information about binary storage.
 *
 */
public interface StorageInfoProvider {

    /**
     * The directory passed in is the one whose storage figures are reported.
     */
    StorageInfo provide(File dir);
}
