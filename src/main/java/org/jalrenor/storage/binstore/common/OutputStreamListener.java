package org.jalrenor.storage.binstore.common;

/**
 * Told how far a long stream operation has come, in percent of its total bytes.
 */
@FunctionalInterface
public interface OutputStreamListener {

    void onProgress(int totalBytesPercentage);
}
