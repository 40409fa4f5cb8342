package org.jalrenor.storage.binstore.multi;

/**
 * Callback invoked when a {@link CommonReadWhileWriteStreamWriterRwW} is closed.
 * Used to remove the writer from the holder cache.
 */
@FunctionalInterface
public interface ClosedAction {
    /**
     * Called when a writer closes. The action built in loadWriter invalidates its key in the
     * holder cache.
     */
    void closed();
}
