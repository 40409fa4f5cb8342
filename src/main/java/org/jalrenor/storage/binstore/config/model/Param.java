package org.jalrenor.storage.binstore.config.model;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A provider param: a child element of a {@code <provider>} in the binarystore XML,
 * e.g. {@code <maxCacheSize>1000</maxCacheSize>}.
 */
@Getter
@ToString
@AllArgsConstructor
public class Param {

    @Nonnull
    private final String name;

    @Setter
    @Nullable
    @ToString.Exclude // may hold a secret
    private String value;
}
