package org.jalrenor.storage.binstore.ifc;

import jakarta.annotation.Nonnull;

import java.io.File;

/**
 * Encrypts the secrets of a binary store config file in place.
 */
public interface BinaryProviderConfigEncrypter {

    /**
     * Encrypts the secret params of the binary store config file and writes it back when any was changed.
     *
     * @param file the binary store config file
     */
    void encryptFile(@Nonnull File file);
}
