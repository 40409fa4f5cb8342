package org.jalrenor.storage.binstore.utils;

import lombok.experimental.UtilityClass;

import java.util.List;
import java.util.Set;

/**
 * Which provider types may be shown, and which only by their essential properties.
 */
@UtilityClass
public class BinaryProvidersWhitelistUtils {

    public static final List<String> ESSENTIAL_PROPERTIES = List.of("id", "type");

    private static final Set<String> FULL_DISPLAYABLE_TYPES = Set.of("file-system", "cache-fs", "local-object-store");

    public static boolean isFullDisplayable(String type) {
        return type != null && FULL_DISPLAYABLE_TYPES.contains(type);
    }
}
