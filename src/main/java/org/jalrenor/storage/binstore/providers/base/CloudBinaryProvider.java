package org.jalrenor.storage.binstore.providers.base;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.jalrenor.storage.binstore.common.BinaryElementImpl;
import org.jalrenor.storage.binstore.ifc.SignedUrl;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.metrics.BinaryStoreMetric;
import org.slf4j.Logger;

/**
 * Base support for cloud based provider.
 */
@Slf4j
public abstract class CloudBinaryProvider extends BinaryProviderBase implements SignedUrlSupplier {

    public static final String INTERNAL_SIGNED_URL_REDIRECT_USER_NAME = "internal_jfrog_storage";
    public static final String INTERNAL_SIGNED_URL_PREFIX = "INTERNAL_SIGNED_URL_";
    public static final String INTERNAL_SIGNED_URL_MARKER = "INTERNAL_SIGNED_URL_MARKER";
    public static final String TEMP_PREFIX = "_pre_";

    // Pattern for parsing range headers: bytes=start-end, bytes=start-, bytes=-suffix
    private static final Pattern RANGE_PATTERN = Pattern.compile("^bytes=(\\d*)-(\\d*)$");
    /**
     * Both flags stay false until initialize() runs checkRedirectsAllowance.
     */
    @Getter
    protected boolean allowRedirects;
    @Getter
    protected boolean remoteMemberRedirectAllowed;

    /**
     * Initialize before use validate the overall state of the provider
     */
    @Override
    public void initialize() {
        super.initialize();
        // Parameters are read only after base initialization has run.
        checkRedirectsAllowance();
    }

    private void checkRedirectsAllowance() {
        allowRedirects = getBooleanParam("enableSignedUrlRedirect");
        String remoteMemberStrategy = getParam("remoteMemberStrategy");
        // If no strategy is given, internal requests follow the same switch as
        // enableSignedUrlRedirect.
        if (remoteMemberStrategy == null) {
            remoteMemberRedirectAllowed = allowRedirects;
   } else {
       // Matching is case-insensitive; "DIRECT" and "direct" both give false, and any other value
       // falls back to allowRedirects.
       remoteMemberRedirectAllowed = switch (remoteMemberStrategy.toLowerCase()) {
           case "direct" -> false;
           case "redirect" -> true;
           default -> allowRedirects;
       };
   }
    }

    /**
     * @param container The id of the container
     *
     * @return True if the container for this provider exists
     */
    public abstract boolean doesContainerExist(String container);

    /**
     * Create the container for this provider
     *
     * @param container The id of the container
     */
    public abstract void createContainer(String container);

    /**
     * Checks if the binary can have a redirect link, and the redirect is active.
     *
     * @param binaryElement Requested binary object
     *
     * @return True if the object can have a redirect link. False otherwise.
     */
    protected boolean canGenerateRedirection(BinaryElementRequest binaryElement) {
        // Off by default; subclasses that can redirect override this.
        return false;
    }

    /**
     * Returns true when the redirect must be blocked. Internal requests check only
     * remoteMemberRedirectAllowed and external requests only allowRedirects. So with the strategy
     * set to "redirect" and signed-URL redirect off, internal requests pass and external ones are
     * blocked.
     */
    protected boolean shouldBlockRedirection(boolean isInternalSignedUrlRequest, Logger log) {
        if (isInternalSignedUrlRequest) {
            if (!remoteMemberRedirectAllowed) {
                log.debug("Provider {} cannot generate internal signed url since configuration parameter 'remoteMemberRedirectAllowed' disallows this operation", getId());
                return true;
            }
        } else if (!allowRedirects) {
            log.debug(
                    "Provider {} cannot generate signed url since 'enableSignedUrlRedirect' parameter is not set to 'true' in provider configuration",
                    getId());
            return true;
        }
        return false;
    }

    public boolean supportsRedirection() {
        return false;
    }

    @Override
    public SignedUrl getSignedUrl(BinaryElement binaryElement) {
        return null;
    }

    /**
     * Writes one element per call, with the sha1 taken from the object name and no other fields
     * set. Flushes so the reader sees it at once. An IOException gives false instead of being
     * thrown, which leaves the caller to decide whether to go on.
     */
    public static boolean streamCloudObjectDataToBinaryElement(String cloudObject, long contentLength, ObjectOutputStream stream, Logger log) {
        try {
            stream.writeObject(new BinaryElementImpl(extractSha1(cloudObject), null, null, contentLength));
            stream.flush();
            return true;
        } catch (IOException e) {
            log.error("Failed to restore a binary from cloud object {}", cloudObject);
            log.debug("Failed to restore a binary from cloud object {}", cloudObject, e);
            return false;
        }
    }

    /**
     * Simplified metrics for download redirect.
     *
     * @param sizeInBytes size of the resource to be redirected for downloading in bytes.
     */
    protected void handleSignedUrlMetrics(long sizeInBytes) {

        // Every redirect is counted, but bytes are added only for a positive size. A size of 0 or
        // below still counts the redirect.
        storageMetricRegistry.inc(BinaryStoreMetric.signedUrlRedirect);
        if (sizeInBytes > 0) {
            storageMetricRegistry.inc(BinaryStoreMetric.signedUrlRedirectBytes, sizeInBytes);
        }
    }

    protected void handleSignedUrlMetrics(Map<String, Object> tags, long sizeInBytes) {
        storageMetricRegistry.inc(BinaryStoreMetric.signedUrlRedirect, tags);
        if (sizeInBytes > 0) {
            storageMetricRegistry.inc(
                BinaryStoreMetric.signedUrlRedirectBytes, tags, sizeInBytes);
        }
    }

    /**
     * A missing disable header parses as false, so range support stays on unless the header is
     * "true".
     */
    protected boolean isCloudRangeSupported(BinaryElementRequest binaryElement) {
        return this.isValidRangeRequest(binaryElement) &&
               !Boolean.parseBoolean(binaryElement
                       .getHeaders()
                       .get(BinaryElementHeaders.STORAGE_DISABLE_RANGE_SUPPORT.getHeaderName())
               );

    }

    @NonNull
    private static String extractSha1(@NonNull String cloudObject) {
        // E.g. "bucket/dir/ab12" gives "ab12". With no slash, lastIndexOf returns -1, so the whole
        // string is kept.
        return cloudObject.substring(cloudObject.lastIndexOf('/') + 1);
    }

    /**
     * Parse HTTP Range header
     *
     * @param rangeHeader   The Range header value (e.g., "bytes=0-499", "bytes=500-", "bytes=-500")
     * @param contentLength The total file length, needed for suffix ranges and validation
     *
     * @return ParsedRange with offset and count, or null if header is invalid/unsupported
     */
    protected ParsedRange parseRangeHeader(String rangeHeader, long contentLength) {
        // Matches one whole range only. Lists such as "bytes=0-1,5-6", spaces, and a "bytes"
        // prefix in another case all give null.
        Matcher matcher = RANGE_PATTERN.matcher(rangeHeader);
        if (!matcher.matches()) {
            log.debug("Unsupported Range header format: '{}'", rangeHeader);
            return null;
        }

        try {
            String startStr = matcher.group(1);
            String endStr = matcher.group(2);

            if (startStr.isEmpty()) {
                if (endStr.isEmpty()) {
                    log.debug("Invalid Range header - both start and end are empty: '{}'", rangeHeader);
                    return null;
                }

                // Suffix range: bytes=-500 (last 500 bytes)
                if (contentLength <= 0) {
                    log.debug("Cannot process suffix range '{}' without valid content-length", rangeHeader);
                    return null;
                }

                // The pattern admits digits only, so no sign can appear; a value too large for
                // long throws and ends in null.
                long suffixLength = Long.parseLong(endStr);
                if (suffixLength <= 0) {
                    log.debug("Invalid suffix length in Range header: '{}'", rangeHeader);
                    return null;
                }

                // E.g. length 1000 with "bytes=-300" gives offset 700 and count 300, while
                // "bytes=-5000" is clamped to offset 0 and count 1000.
                long startOffset = Math.max(0, contentLength - suffixLength);
                return new ParsedRange(startOffset, contentLength - startOffset);
            }

            // Regular range: bytes=0-499 or bytes=500-
            long offset = Long.parseLong(startStr);

            // Here the offset is not checked against contentLength.
            if (endStr.isEmpty()) {
                // Open-ended range: bytes=500- (from 500 to end)
                return new ParsedRange(offset, null);
            }

            // E.g. "bytes=0-499" gives offset 0 and count 500, and "bytes=500-100" gives null. The
            // end is not capped at contentLength.
            long endOffset = Long.parseLong(endStr);

            // Rejects exactly "bytes=0-9223372036854775807".
            if (endOffset == Long.MAX_VALUE && offset == 0) {
                log.debug("Invalid combination of suffix range '{}'", rangeHeader);
                return null;
            }

            // Calculate count (end is inclusive in HTTP ranges)
            return endOffset >= offset ? new ParsedRange(offset, endOffset - offset + 1) : null;
        } catch (NumberFormatException e) {
            // Only numeric overflow reaches this catch, since the pattern has already admitted
            // digits only.
            log.warn("Failed to parse Range header: {}", rangeHeader);
            return null;
        }
    }

    /**
     * A null count means the range runs to the end of the object.
     */
    public record ParsedRange(long offset, Long count) {
    }
}
