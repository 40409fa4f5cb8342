package org.jalrenor.storage.binstore.db.entity;

import jakarta.annotation.Nullable;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * A {@link BinaryEntity} that refuses malformed values: a sha1 of 40 hex characters, a sha2 of 64 and an md5 of 32
 * (those two may be blank), and a length not below zero.
 */
public class BinaryEntityWithValidation extends BinaryEntity {

    private static final Pattern SHA1 = Pattern.compile("[0-9a-fA-F]{40}");
    private static final Pattern SHA2 = Pattern.compile("[0-9a-fA-F]{64}");
    private static final Pattern MD5 = Pattern.compile("[0-9a-fA-F]{32}");

    /**
     * @throws IllegalArgumentException on a malformed value
     */
    public BinaryEntityWithValidation(String sha1, @Nullable String sha2, @Nullable String md5, long length) {
        super(sha1, sha2, md5, length);
        if (sha1 == null || !SHA1.matcher(sha1).matches()) {
            throw new IllegalArgumentException("SHA1 value '" + sha1 + "' is not a valid checksum");
        }
        if (StringUtils.isNotBlank(sha2) && !SHA2.matcher(sha2).matches()) {
            throw new IllegalArgumentException("SHA2 value '" + sha2 + "' is not a valid checksum");
        }
        if (StringUtils.isNotBlank(md5) && !MD5.matcher(md5).matches()) {
            throw new IllegalArgumentException("MD5 value '" + md5 + "' is not a valid checksum");
        }
        if (length < 0) {
            throw new IllegalArgumentException("Length " + length + " is not a valid length");
        }
    }
}
