package org.jalrenor.storage.binstore.multi;

import java.io.IOException;
import java.io.InputStream;

import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;

/**
 * Interface for custom logic of input stream in case multi read is needed
 */
public interface InputStreamHandler {

    /**
     * Returns a stream for the requested binary element, customized by the handler for multi read.
     */
    InputStream getStream(BinaryElementRequest binaryElement) throws IOException;

    /**
     * Checks whether there is an active concurrent download for the given binary element.
     */
    boolean isConcurrentDownloadInProgress(BinaryElementRequest binaryElement);
}
