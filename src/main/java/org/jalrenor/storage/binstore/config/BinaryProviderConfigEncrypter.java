package org.jalrenor.storage.binstore.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.jalrenor.security.crypto.JFrogMasterKeyEncrypter;
import org.jalrenor.security.crypto.encoder.EncryptedString;
import org.jalrenor.security.crypto.exception.CryptoRuntimeException;
import org.jalrenor.storage.binstore.config.model.Config;
import org.jalrenor.storage.binstore.config.model.Param;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encrypts the binary store config values.
 *
 */
@RequiredArgsConstructor
public class BinaryProviderConfigEncrypter {

    private static final Logger log = LoggerFactory.getLogger(BinaryProviderConfigEncrypter.class);

    @NonNull
    private final JFrogMasterKeyEncrypter jFrogMasterKeyEncrypter;

    /**
     * Encrypts the values of the binary store config file and writes it back to the file system.
     *
     * @param file the file that will be encrypted.
     */
    public void encryptFile(@NonNull File file) {
        try {
            // A MutableBoolean is used because the lambdas below cannot assign a local variable.
            // It stays true once any provider param is encrypted.
            MutableBoolean isModified = new MutableBoolean(false);
            log.debug("Loading binary store file");
            Config config = BinaryProviderConfigBuilder.loadConfig(new FileInputStream(file));
            encryptConfigIfNeeded(config, isModified);
            // The file is rewritten only when at least one param was encrypted; a config whose
            // secret params are all blank or already encrypted stays untouched on disk.
            if (isModified.isTrue()) {
                log.info("Binary store config was modified with encrypted values, writing to file system");
                writeConfig(config, file);
            }
        } catch (IOException | JAXBException ex) {
            log.error("An error occurred while encrypting binary store config", ex);
            // IO and marshalling failures both surface as CryptoRuntimeException; the cause
            // appears only in the log line above.
            throw new CryptoRuntimeException("Failed to encrypt binary store config");
        }
    }

    /**
     * Decrypts binary store config values.
     *
     * @param config the configuration that will be decrypted.
     */
    public void decryptConfig(@NonNull Config config) {
        config.getAllProviderMetaDataList().forEach(providerMetaData -> {
            // Untyped providers are skipped here as well, matching the encryption side.
            if (providerMetaData.getType() == null) {
                return;
            }
            providerMetaData.getParams().forEach(param -> {
                String value = param.getValue();
                // Values this encrypter does not recognise are left as they are, so plain-text
                // params pass through. Every param of a typed provider is checked, not only the
                // names listed for encryption.
                if (jFrogMasterKeyEncrypter.isEncryptedByMe(value)) {
                    log.debug("Decrypting param {} on provider {}", param.getName(), providerMetaData.getType());
                    String decryptedValue = jFrogMasterKeyEncrypter.decrypt(value);
                    param.setValue(decryptedValue);
                }
            });
        });
    }

    /**
     * Receives the config and checks if its values need to be encrypted.
     *
     * @param config     the config whose provider params are checked
     * @param isModified a flag which indicates if the param that we are currently encrypting its value was encrypted.
     */
    private void encryptConfigIfNeeded(Config config, MutableBoolean isModified) {
        config.getAllProviderMetaDataList().forEach(providerMetaData -> {
            // Providers without a type are skipped, because a switch on a null string throws
            // NullPointerException.
            if (providerMetaData.getType() == null) {
                return;
            }
            // Only these provider types and param names are encrypted, matched by exact
            // case-sensitive string. Any other type falls to the empty default and keeps its
            // params as written.
            switch (providerMetaData.getType()) {
                case "s3", "s3-storage-v3", "s3-storage-v3-archive" -> {
                    encryptProviderParam(providerMetaData, "identity", isModified);
                    encryptProviderParam(providerMetaData, "credential", isModified);
                    encryptProviderParam(providerMetaData, "proxyIdentity", isModified);
                    encryptProviderParam(providerMetaData, "proxyCredential", isModified);
                    encryptProviderParam(providerMetaData, "cloudFrontPrivateKey", isModified);
                }
                case "azure-blob-storage", "azure-blob-storage-v2" -> {
                    encryptProviderParam(providerMetaData, "accountKey", isModified);
                    encryptProviderParam(providerMetaData, "accountName", isModified);
                }
                case "google-storage" -> {
                    encryptProviderParam(providerMetaData, "identity", isModified);
                    encryptProviderParam(providerMetaData, "credential", isModified);
                }
                case "google-storage-v2" -> {
                    encryptProviderParam(providerMetaData, "proxyIdentity", isModified);
                    encryptProviderParam(providerMetaData, "proxyCredential", isModified);
                }
                default -> {
                }
            }
        });
    }

    /**
     * Encrypts a config value.
     *
     * @param providerMetaData the provider meta data that contains the value
     * @param paramName        the param name that we want to encrypt
     * @param isModified       a flag which indicates if the param that we are currently encrypting its value was encrypted
     */
    private void encryptProviderParam(@NonNull ProviderMetaData providerMetaData, @NonNull String paramName, @NonNull MutableBoolean isModified) {
        Param param = providerMetaData.getParam(paramName);
        if (param == null) {
            return;
        }
        String value = param.getValue();
        // Null, empty and whitespace-only values stay as they are and do not mark the config as
        // modified.
        if (StringUtils.isBlank(value)) {
            return;
        }

        // Skipping values this encrypter already recognises makes repeated runs idempotent, so
        // encryptFile can run on every load without double-encrypting.
        if (jFrogMasterKeyEncrypter.isEncryptedByMe(value)) {
            // No need to encrypt - value is already encrypted
            return;
        }
        log.debug("Encrypting param {} on provider {}", paramName, providerMetaData.getType());

        EncryptedString encryptedString = jFrogMasterKeyEncrypter.encrypt(value);
        String encryptedAndEncodedValue = encryptedString.encode();

        param.setValue(encryptedAndEncodedValue);
        isModified.setTrue();
    }

    /**
     * Writes the updated values of the config to the file system.
     *
     * @param config the config we want to write to a file system
     * @param file   the file that we want to write the config to
     */
    private void writeConfig(Config config, @NonNull File file) throws JAXBException, IOException {
        // Opening the stream truncates the file before marshalling starts, so a failure in marshal
        // leaves the file incomplete.
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            JAXBContext jaxbContext = JAXBContext.newInstance(Config.class);
            Marshaller marshaller = jaxbContext.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.marshal(config, outputStream);
        }
    }
}
