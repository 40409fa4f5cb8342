/*
 * Decrypts secret provider parameters of a loaded config in place.
 */
package org.jalrenor.storage.binstore.config;

import org.jalrenor.storage.binstore.config.model.Config;

public interface BinaryProviderConfigDecrypter {

    void decryptConfig(Config config);
}
