/*
 * Encrypts and decrypts secret parameter values in a binary store config using the master key
 * encrypter. Encryption loads the config from a file, encrypts a fixed set of parameter names
 * chosen by provider type, and rewrites the file only when at least one value changed. Decryption
 * works in memory on an already loaded Config, restoring every parameter value the encrypter
 * recognises as its own, whatever its name.
 */
package org.jalrenor.storage.binstore.config;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.jalrenor.security.crypto.JFrogMasterKeyEncrypter;
import org.jalrenor.security.crypto.encoder.EncryptedString;
import org.jalrenor.security.crypto.exception.CryptoRuntimeException;
import org.jalrenor.storage.binstore.config.model.Config;
import org.jalrenor.storage.binstore.config.model.Param;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.jalrenor.storage.binstore.ifc.BinaryProviderConfigEncrypter;

@Slf4j
@AllArgsConstructor
public class BinaryProviderConfigEncrypterImpl implements BinaryProviderConfigEncrypter, BinaryProviderConfigDecrypter {
    /**
     * Lombok makes the generated constructor throw NullPointerException when this is null.
     */
    @NonNull
    private final JFrogMasterKeyEncrypter jFrogMasterKeyEncrypter;

    public void encryptFile(@NonNull File file) {
        try {
            // Wrapped in MutableBoolean so the forEach lambdas below can set it; a plain local
            // boolean cannot be reassigned inside them.
            MutableBoolean isModified = new MutableBoolean(false);
            log.debug("Loading binary store file");
            Config config = BinaryProviderConfigBuilder.loadConfig(new FileInputStream(file));
            encryptConfigIfNeeded(config, isModified);
            // For example, an s3-storage-v3 provider with a plain identity and an already
            // encrypted credential gets only identity encrypted, the flag turns true and the file
            // is rewritten; a second run finds nothing to change and leaves the file untouched.
            if (isModified.isTrue()) {
                log.info("Binary store config was modified with encrypted values, writing to file system");
                writeConfig(config, file);
            }
        } catch (IOException | JAXBException ex) {
            log.error("An error occurred while encrypting binary store config", ex);
            // IO and XML failures both surface to callers as one unchecked crypto exception after
            // being logged.
            throw new CryptoRuntimeException("Failed to encrypt binary store config");
        }
    }

    @Override
    public void decryptConfig(@NonNull Config config) {
        // Only providers with a type are scanned, but every parameter on them is tested, not just
        // the names encryptConfigIfNeeded handles.
        config.getAllProviderMetaDataList()
                .forEach(providerMetaData -> {
                    // All property is not encrypted
                    if (providerMetaData.getType() == null) return;

                    // Provider type specific
                    providerMetaData.getParams().forEach(param -> {
                        String value = param.getValue();
                        // Values the encrypter does not recognise as its own are left as they are.
                        if (jFrogMasterKeyEncrypter.isEncryptedByMe(value)) {
                            log.debug("Decrypting param {} on provider {}", param.getName(), providerMetaData.getType());
                            String decryptedValue = jFrogMasterKeyEncrypter.decrypt(value);
                            param.setValue(decryptedValue);
                        }
                    });
                });
    }

    private void encryptConfigIfNeeded(Config config, MutableBoolean isModified) {
        config.getAllProviderMetaDataList()
                .forEach(providerMetaData -> {
                    // All property is not encrypted
                    if (providerMetaData.getType() == null) return;

                    // Provider type specific
                    String providerType = providerMetaData.getType();
                    // Type names not listed fall through to the empty default, so their parameters
                    // stay plain text.
                    switch (providerType) {
                        case "s3-readonly-testing", "s3-storage-v3", "state-aware-s3" -> {
                            encryptProviderParam(providerMetaData, "identity", isModified);
                            encryptProviderParam(providerMetaData, "credential", isModified);
                            encryptProviderParam(providerMetaData, "proxyIdentity", isModified);
                            encryptProviderParam(providerMetaData, "proxyCredential", isModified);
                            encryptProviderParam(providerMetaData, "cloudFrontPrivateKey", isModified);
                        }
                        case "azure-blob-storage", "azure-blob-storage-v2" -> {
                            encryptProviderParam(providerMetaData, "accountKey", isModified);
                            encryptProviderParam(providerMetaData, "accountName", isModified);
                            encryptProviderParam(providerMetaData, "sasToken", isModified);
                        }
                        case "google-storage" -> {
                            encryptProviderParam(providerMetaData, "identity", isModified);
                            encryptProviderParam(providerMetaData, "credential", isModified);
                        }
                        case "google-storage-v2" -> {
                            encryptProviderParam(providerMetaData, "proxyIdentity", isModified);
                            encryptProviderParam(providerMetaData, "proxyCredential", isModified);
                        }
                        case "testing-remote" -> encryptProviderParam(providerMetaData, "token", isModified);
                        default -> {
                        }
                    }
                });
    }

    private void encryptProviderParam(@NonNull ProviderMetaData providerMetaData, @NonNull String paramName, @NonNull MutableBoolean isModified) {
        Param param = providerMetaData.getParam(paramName);
        // A missing parameter, a blank value, or one already encrypted by this encrypter is
        // skipped, which keeps repeated runs from encrypting a value twice.
        if (param == null) return;

        String value = param.getValue();
        if (StringUtils.isBlank(value)) return;
        if (jFrogMasterKeyEncrypter.isEncryptedByMe(value)) return;

        log.debug("Encrypting param {} on provider {}", paramName, providerMetaData.getType());
        EncryptedString encryptedString = jFrogMasterKeyEncrypter.encrypt(value);
        // The encoded form is what gets stored, so it must be the same form isEncryptedByMe and
        // decrypt accept.
        String encryptedAndEncodedValue = encryptedString.encode();
        param.setValue(encryptedAndEncodedValue);
        // Only set after a value is actually replaced, so encryptFile writes the file only when
        // something changed.
        isModified.setTrue();
    }

    private void writeConfig(Config config, @NonNull File file) throws JAXBException, IOException {
        // Opening the output stream truncates the file before marshalling, so the whole config,
        // not just the changed params, is written back.
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            JAXBContext jaxbContext = JAXBContext.newInstance(Config.class);
            Marshaller marshaller = jaxbContext.createMarshaller();
            // Formatted output keeps the rewritten XML indented.
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.marshal(config, outputStream);
        }
    }
}
