// Stand-in for the maker's security library (org.jalrenor.security.crypto), written for this project.
package org.jalrenor.security.crypto.encoder;

import java.util.Base64;
import java.util.Optional;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import lombok.Getter;

/**
 * An encrypted value: the id of the key that encrypted it, the IV and the cipher text.
 * Encoded as {@code JMK1.<keyId>.<base64url(iv || cipherText)>}.
 */
@Getter
public final class EncryptedString {

    private static final String PREFIX = "JMK1.";

    private final String keyId;
    private final byte[] iv;
    private final byte[] cipherText;

    public EncryptedString(@Nonnull String keyId, @Nonnull byte[] iv, @Nonnull byte[] cipherText) {
        if (keyId.isEmpty() || keyId.indexOf('.') >= 0) {
            throw new IllegalArgumentException("Invalid key id: " + keyId);
        }
        this.keyId = keyId;
        this.iv = iv.clone();
        this.cipherText = cipherText.clone();
    }

    public byte[] getIv() {
        return iv.clone();
    }

    public byte[] getCipherText() {
        return cipherText.clone();
    }

    public String encode() {
        byte[] payload = new byte[1 + iv.length + cipherText.length];
        payload[0] = (byte) iv.length;
        System.arraycopy(iv, 0, payload, 1, iv.length);
        System.arraycopy(cipherText, 0, payload, 1 + iv.length, cipherText.length);
        return PREFIX + keyId + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload);
    }

    /**
     * Parses an encoded value; empty when the value is not in the encoded form.
     */
    public static Optional<EncryptedString> decode(@Nullable String encoded) {
        if (encoded == null || !encoded.startsWith(PREFIX)) {
            return Optional.empty();
        }
        int dot = encoded.indexOf('.', PREFIX.length());
        if (dot <= PREFIX.length()) {
            return Optional.empty();
        }
        byte[] payload;
        try {
            payload = Base64.getUrlDecoder().decode(encoded.substring(dot + 1));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
        if (payload.length < 1) {
            return Optional.empty();
        }
        int ivLength = payload[0] & 0xff;
        if (ivLength == 0 || payload.length <= 1 + ivLength) {
            return Optional.empty();
        }
        byte[] iv = new byte[ivLength];
        byte[] cipherText = new byte[payload.length - 1 - ivLength];
        System.arraycopy(payload, 1, iv, 0, ivLength);
        System.arraycopy(payload, 1 + ivLength, cipherText, 0, cipherText.length);
        return Optional.of(new EncryptedString(encoded.substring(PREFIX.length(), dot), iv, cipherText));
    }

    @Override
    public String toString() {
        return encode();
    }
}
