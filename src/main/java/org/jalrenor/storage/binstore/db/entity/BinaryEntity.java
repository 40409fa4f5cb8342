/*
 * Carries one binary's checksums and length as immutable fields, with sha2 and md5 allowed to be
 * null.
 */
package org.jalrenor.storage.binstore.db.entity;

import jakarta.annotation.Nullable;

import lombok.Getter;
import lombok.ToString;

/**
 * A row of the binaries table.
 */
@Getter
@ToString
public class BinaryEntity {
    private final String sha1;
    @Nullable
    private final String sha2;
    @Nullable
    private final String md5;
    private final long length;

    /**
     * Stores the values unchecked; BinaryEntityWithValidation rejects malformed ones.
     */
    public BinaryEntity(String sha1, @Nullable String sha2, @Nullable String md5, long length) {
        this.sha1 = sha1;
        this.sha2 = sha2;
        this.md5 = md5;
        this.length = length;
    }
}
