/*
 * Callback told of a cache file that was stored or reused.
 */
package org.jalrenor.storage.binstore.providers.cachefs;

import java.io.File;

@FunctionalInterface
public interface FileAccessedAction {
    void fileAccessed(File dest);
}
