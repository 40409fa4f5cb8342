// Stand-in for the maker's security library (org.jalrenor.security.crypto), written for this project.
package org.jalrenor.security.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Optional;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import org.jalrenor.security.crypto.encoder.EncryptedString;
import org.jalrenor.security.crypto.exception.CryptoRuntimeException;

/**
 * Encrypts values with AES-256-GCM under a key derived (SHA-256) from the master key string.
 * Output carries a key id derived from the master key, so values encrypted with this key are recognised.
 */
public class JFrogMasterKeyEncrypter {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SecretKeySpec key;
    private final String keyId;

    public JFrogMasterKeyEncrypter(@Nonnull String masterKey) {
        if (masterKey.isBlank()) {
            throw new IllegalArgumentException("Master key must not be blank");
        }
        this.key = new SecretKeySpec(sha256("master-key:" + masterKey), "AES");
        this.keyId = HexFormat.of().formatHex(sha256("key-id:" + masterKey), 0, 3);
    }

    public EncryptedString encrypt(@Nonnull String plainText) {
        byte[] iv = new byte[IV_BYTES];
        RANDOM.nextBytes(iv);
        try {
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, iv);
            byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            return new EncryptedString(keyId, iv, cipherText);
        } catch (GeneralSecurityException e) {
            throw new CryptoRuntimeException("Failed to encrypt value", e);
        }
    }

    public String decrypt(@Nonnull String encoded) {
        EncryptedString encrypted = EncryptedString.decode(encoded)
                .orElseThrow(() -> new CryptoRuntimeException("Value is not an encrypted string"));
        if (!keyId.equals(encrypted.getKeyId())) {
            throw new CryptoRuntimeException("Value was encrypted with another key (key id " + encrypted.getKeyId() + ")");
        }
        try {
            byte[] plain = cipher(Cipher.DECRYPT_MODE, encrypted.getIv()).doFinal(encrypted.getCipherText());
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new CryptoRuntimeException("Failed to decrypt value", e);
        }
    }

    /**
     * True when the value is in the encrypted form and carries this master key's id.
     */
    public boolean isEncryptedByMe(@Nullable String value) {
        Optional<EncryptedString> encrypted = EncryptedString.decode(value);
        return encrypted.isPresent() && keyId.equals(encrypted.get().getKeyId());
    }

    private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, key, new GCMParameterSpec(TAG_BITS, iv));
        cipher.updateAAD(keyId.getBytes(StandardCharsets.US_ASCII));
        return cipher;
    }

    private static byte[] sha256(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoRuntimeException("SHA-256 not available", e);
        }
    }
}
