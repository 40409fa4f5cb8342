package org.jalrenor.storage.binstore.ifc;

/**
 * A stream that tells whether skipping in it is cheap (seeks) rather than reading through.
 */
public interface SkippableInputStream {

    boolean isSkippable();
}
