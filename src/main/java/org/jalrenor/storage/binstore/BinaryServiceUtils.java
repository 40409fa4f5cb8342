/*
 * Resolves a binary's length from a string header map: it tries one header first and falls back to
 * a second, and turns a missing, malformed or negative value into -1.
 */
package org.jalrenor.storage.binstore;

import jakarta.annotation.Nullable;

import java.util.Map;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;

@Slf4j
@UtilityClass
public class BinaryServiceUtils {

    /**
     * @return the length of the binary from the {@link BinaryElementHeaders#ACTUAL_LENGTH} header, else from
     * {@link BinaryElementHeaders#STORAGE_CONTENT_LENGTH}; -1 when neither holds a non-negative number
     */
    public static long resolveContentLength(@Nullable Map<String, String> headers) {
        if (headers == null) {
            return -1;
        }
        long length = parseLength(headers.get(BinaryElementHeaders.ACTUAL_LENGTH.getHeaderName()));
        // An ACTUAL_LENGTH of 0 is kept, and only -1 falls through: ACTUAL_LENGTH "abc" with
        // STORAGE_CONTENT_LENGTH "42" gives 42.
        return length >= 0 ? length : parseLength(headers.get(BinaryElementHeaders.STORAGE_CONTENT_LENGTH.getHeaderName()));
    }

    private static long parseLength(@Nullable String value) {
        if (value == null) {
            return -1;
        }
        try {
            // Trim lets " 42 " parse as 42, and negatives clamp to -1, so "-5" reads as absent.
            return Math.max(-1, Long.parseLong(value.trim()));
        } catch (NumberFormatException e) {
            log.debug("Invalid content length header value '{}'", value);
            return -1;
        }
    }
}
