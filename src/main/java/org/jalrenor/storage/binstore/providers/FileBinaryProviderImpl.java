package org.jalrenor.storage.binstore.providers;

import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;

/**
 * The {@code file-system} provider: keeps the binaries in the directory of its {@value #FILE_STORE_DIR_PARAM}
 * param (default {@code filestore} under the base data directory).
 */
@BinaryProviderClassInfo(nativeName = "file-system")
public class FileBinaryProviderImpl extends FileBinaryProviderBase {

    public static final String FILE_STORE_DIR_PARAM = "fileStoreDir";

    @Override
    protected String getBinariesDirParamName() {
        return FILE_STORE_DIR_PARAM;
    }

    @Override
    protected String getDefaultBinariesDirName() {
        return "filestore";
    }
}
