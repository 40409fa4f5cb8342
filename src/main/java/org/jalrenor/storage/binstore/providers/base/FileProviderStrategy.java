/*
 * Declares the file-level operations a file-based provider exposes, from resolving a binary's file
 * by SHA1 to creating temp files and checking accessibility against request headers.
 */
package org.jalrenor.storage.binstore.providers.base;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.File;
import java.util.Map;

import lombok.NonNull;

/**
 * Strategies for file providers
 *
 */
public interface FileProviderStrategy {

    @NonNull File createTempFile(@Nullable String prefix);

    @Nonnull File getFile(String sha1);

    File getBinariesDir();

    boolean isFileExists(String file);

    boolean isAccessible(Map<String, String> requestHeaders);
}
