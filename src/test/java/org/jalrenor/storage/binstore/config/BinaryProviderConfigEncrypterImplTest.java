package org.jalrenor.storage.binstore.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jalrenor.security.crypto.JFrogMasterKeyEncrypter;
import org.jalrenor.storage.binstore.config.model.Config;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BinaryProviderConfigEncrypterImplTest {

    private final JFrogMasterKeyEncrypter masterKey = new JFrogMasterKeyEncrypter("test-master-key");
    private final BinaryProviderConfigEncrypterImpl encrypter = new BinaryProviderConfigEncrypterImpl(masterKey);

    @Test
    void encryptsSecretsOnceAndDecryptsThem(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("binarystore.xml");
        Files.writeString(file, """
                <config version="1">
                    <chain template="cache-fs"/>
                    <provider id="azure" type="azure-blob-storage">
                        <accountKey>azure-secret</accountKey>
                        <containerName>binaries</containerName>
                    </provider>
                    <provider id="s3" type="s3-storage-v3">
                        <credential>s3-secret</credential>
                        <bucketName>my-bucket</bucketName>
                    </provider>
                </config>""");

        // The file is rewritten in place. Only the secret params are encrypted; the others, and
        // the chain, stay as written.
        encrypter.encryptFile(file.toFile());
        Config encrypted = load(file);
        assertTrue(masterKey.isEncryptedByMe(provider(encrypted, "azure").getParamValue("accountKey")));
        assertTrue(masterKey.isEncryptedByMe(provider(encrypted, "s3").getParamValue("credential")));
        assertEquals("binaries", provider(encrypted, "azure").getParamValue("containerName"));
        assertEquals("my-bucket", provider(encrypted, "s3").getParamValue("bucketName"));
        assertEquals("cache-fs", encrypted.getChains().get(0).getTemplate());

        // A second run must leave already-encrypted values alone, so the file stays byte for byte
        // the same.
        byte[] afterFirstRun = Files.readAllBytes(file);
        encrypter.encryptFile(file.toFile());
        assertArrayEquals(afterFirstRun, Files.readAllBytes(file));

        // Decryption changes the loaded config object in place.
        encrypter.decryptConfig(encrypted);
        assertEquals("azure-secret", provider(encrypted, "azure").getParamValue("accountKey"));
        assertEquals("s3-secret", provider(encrypted, "s3").getParamValue("credential"));
    }

    private static Config load(Path file) throws IOException {
        return BinaryProviderConfigBuilder.loadConfig(new FileInputStream(file.toFile()));
    }

    private static ProviderMetaData provider(Config config, String id) {
        return config.getAllProviderMetaDataList().stream().filter(p -> id.equals(p.getId())).findFirst().orElseThrow();
    }
}
