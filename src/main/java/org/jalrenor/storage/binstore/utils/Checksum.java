package org.jalrenor.storage.binstore.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * A checksum computed over bytes fed in chunks: {@link #update} as the bytes pass, then {@link #calc()} once,
 * then {@link #getChecksum()} gives the lower-case hex value.
 */
public class Checksum {

    private final MessageDigest digest;
    private String checksum;

    private Checksum(String algorithm) {
        try {
            this.digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("No " + algorithm + " digest in this JVM", e);
        }
    }

    public static Checksum sha1() {
        return new Checksum("SHA-1");
    }

    public void update(byte[] bytes, int off, int length) {
        if (checksum != null) {
            throw new IllegalStateException("Checksum already calculated");
        }
        digest.update(bytes, off, length);
    }

    /**
     * Ends the computation; later calls keep the first value.
     */
    public void calc() {
        if (checksum == null) {
            checksum = HexFormat.of().formatHex(digest.digest());
        }
    }

    /**
     * @return the hex checksum, or null before {@link #calc()}
     */
    public String getChecksum() {
        return checksum;
    }
}
