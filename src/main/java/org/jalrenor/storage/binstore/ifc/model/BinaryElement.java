package org.jalrenor.storage.binstore.ifc.model;

/**
 * The checksums and length of a stored binary.
 */
public interface BinaryElement {

    String getSha1();

    String getSha2();

    String getMd5();

    long getLength();
}
