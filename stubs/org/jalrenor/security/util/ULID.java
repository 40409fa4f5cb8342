// Stand-in for the maker's security library (org.jalrenor.security.util), written for this project.
package org.jalrenor.security.util;

import java.security.SecureRandom;

/**
 * Universally Unique Lexicographically Sortable Identifier: 48-bit millisecond time followed by
 * 80 random bits, as 26 Crockford base32 characters.
 */
public final class ULID {

    private static final char[] ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    private ULID() {
    }

    public static String random() {
        long time = System.currentTimeMillis() & 0xFFFF_FFFF_FFFFL;
        byte[] rnd = new byte[10];
        RANDOM.nextBytes(rnd);
        long hi = (time << 16) | ((rnd[0] & 0xffL) << 8) | (rnd[1] & 0xffL);
        long lo = 0;
        for (int i = 2; i < 10; i++) {
            lo = (lo << 8) | (rnd[i] & 0xffL);
        }
        // 128 bits -> 26 chars of 5 bits, last char holds the lowest 5 bits
        char[] out = new char[26];
        for (int i = 25; i >= 0; i--) {
            out[i] = ALPHABET[(int) (lo & 0x1f)];
            lo = (lo >>> 5) | (hi << 59);
            hi >>>= 5;
        }
        return new String(out);
    }
}
