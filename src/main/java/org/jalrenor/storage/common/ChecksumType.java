package org.jalrenor.storage.common;

import java.util.List;
import java.util.regex.Pattern;

/**
 * The checksum types of binaries, with the form of a valid value.
 */
public enum ChecksumType {
    sha1(40),
    sha256(64),
    md5(32);

    public static final List<ChecksumType> BASE_CHECKSUM_TYPES = List.of(sha1, sha256, md5);

    private final Pattern pattern;

    ChecksumType(int length) {
        this.pattern = Pattern.compile("[a-fA-F0-9]{" + length + "}");
    }

    public boolean isValid(String checksum) {
        return checksum != null && pattern.matcher(checksum).matches();
    }
}
