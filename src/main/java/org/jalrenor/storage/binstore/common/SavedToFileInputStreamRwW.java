package org.jalrenor.storage.binstore.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The {@link SavedToFileInputStream} that a read-while-write writer holds (rather than extends): the writer reads
 * it under its own lock while readers on other threads follow {@link #getBytesRead()} and {@link #getFullyRead()}
 * in the temp file. Same rules as its parent.
 */
public class SavedToFileInputStreamRwW extends SavedToFileInputStream {

    public SavedToFileInputStreamRwW(InputStream in, File tempFile) throws IOException {
        super(in, tempFile);
    }
}
