/*
 * Reduces an upload failure to one metric label by walking its cause chain, outermost first, as
 * collected by commons-lang ExceptionUtils. labelFor hands the chain to classifyChain, which runs
 * classifyThrowables on it. Only if that yields other does it classify the cause chain of each
 * suppressed exception in turn. classifyThrowables tries exception types first, then message
 * keywords, then a status code parsed from messages and mapped through
 * labelFromReflectedHttpStatus. Reads of a throwable's cause chain, message, suppressed list or
 * class go through helpers that turn a RuntimeException into a fallback value instead of letting
 * it propagate.
 */
package org.jalrenor.storage.binstore.metrics;

import jakarta.annotation.Nullable;

import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.catalina.connector.ClientAbortException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jalrenor.storage.binstore.ifc.ClientInputStreamException;

/**
 * Maps an upload failure to a small, stable set of {@code reason} label values for metrics.
 * <p>
 * <b>Input:</b> A {@link Throwable} thrown while uploading; it may be a wrapper around the real cause.
 * <p>
 * <b>Output:</b> One of the {@code reason} string constants declared in this class, or
 * {@code http_<code>} for a reflected status below 400 (never {@code null}).
 * <p>
 * Classification order:
 * <ul>
 *   <li>Known exception types anywhere in the cause chain: {@link #CLIENT_ABORT}, then {@link #SOCKET_TIMEOUT}.</li>
 *   <li>Message keywords, then HTTP status codes extracted from messages. Messages are checked from the
 *       deepest cause outwards, and the outermost message is skipped when a deeper cause has one.</li>
 *   <li>If nothing matched, suppressed exceptions of the chain are classified the same way.</li>
 * </ul>
 */
@Slf4j
public final class UploadFailureMetricLabelResolver {

    /**
     * Case-sensitive, so "Status Code: 503" yields 503 but "status code: 503" is left to the later
     * patterns.
     */
    private static final Pattern STATUS_CODE_PATTERN = Pattern.compile("Status Code: (\\d+)");
    /**
     * Case-insensitive with optional spaces after the colon, so "ERROR CODE:429" yields 429.
     */
    private static final Pattern ERROR_CODE_PATTERN = Pattern.compile("(?i)error code:\\s*(\\d+)");
    /**
     * Matches exactly three digits, then a colon and a whitespace, e.g. "404: Not Found" yields
     * 404; the digits must begin at the start or at a word boundary, so "1404: x" gives no match.
     */
    private static final Pattern LEADING_STATUS_WITH_COLON_PATTERN = Pattern.compile("(^|\\b)(\\d{3})\\s*:\\s");
    /**
     * Takes the three digits before the phrase, e.g. "503 Service Unavailable" yields 503; the
     * digits are returned as parsed, not assumed to be 503.
     */
    private static final Pattern SERVICE_UNAVAILABLE_STATUS_TEXT_PATTERN = Pattern.compile("(?i)(\\d{3})\\s+service unavailable\\b");
    /**
     * Detects a port followed by the phrase, such as ":8080 failed to respond".
     */
    private static final Pattern HOST_PORT_FAILED_TO_RESPOND_PATTERN =
            Pattern.compile("(?i):\\d+\\s+failed to respond\\b");

    public static final String UPSTREAM_TIMEOUT = "upstream_timeout";
    public static final String CREDENTIALS_OR_AUTH = "credentials_or_auth";
    public static final String ACCESS_DENIED = "access_denied";
    public static final String NOT_FOUND = "not_found";
    public static final String SERVICE_UNAVAILABLE = "service_unavailable";
    public static final String SERVER_ERROR = "server_error";
    public static final String CLIENT_ERROR = "client_error";
    public static final String ILLEGAL_UPLOAD_REQUEST = "ILLEGAL_UPLOAD_REQUEST";
    public static final String CLIENT_ABORT = "client_abort";
    public static final String SOCKET_TIMEOUT = "socket_timeout";
    public static final String RATE_LIMIT = "rate_limit";
    public static final String OTHER = "other";

    /**
     * Stable {@code reason} label for an upload failure.
     */
    public static String labelFor(@Nullable Throwable failure) {
        // A null failure is counted as other without inspecting anything.
        if (failure == null) {
            log.trace("Upload failure classifier received null Throwable");
            return OTHER;
        }
        // Index 0 is the failure itself and later indices are deeper causes; classifyMessageRules
        // relies on this order to search deepest first.
        List<Throwable> chain = safeThrowableList(failure);
        String label = classifyChain(chain);
        // Logging runs after classification and swallows its own RuntimeExceptions, so it cannot
        // change the returned label.
        logClassificationAtTrace(chain, label, failure);
        return label;
    }

    private static String classifyChain(List<Throwable> chain) {
        if (chain.isEmpty()) {
            return OTHER;
        }
        String res = classifyThrowables(chain);
        // Suppressed exceptions are a fallback only, so any label from the main chain, even one
        // from a message keyword, wins over a suppressed exception's type.
        if (res.equals(OTHER)) {
            // if the exception itself and its cause are not classified, look at suppressed exceptions
            for (Throwable t : chain) {
                if (t == null) {
                    continue;
                }
                // Suppressed exceptions are visited for each chain member from outermost to
                // deepest, and each is classified through its own full cause chain; both loops
                // stop at the first label other than other, and suppressed exceptions of
                // suppressed exceptions are not visited.
                for (Throwable sup : safeSuppressed(t)) {
                    if (sup == null) {
                        continue;
                    }
                    List<Throwable> suppressedChain = safeThrowableList(sup);
                    res = classifyThrowables(suppressedChain);
                    if (!res.equals(OTHER)) {
                        break;
                    }
                }
                if (!res.equals(OTHER)) {
                    break;
                }
            }
        }
        return res;
    }

    private static String classifyThrowables(List<Throwable> throwables) {
        // Messages are read once into an array in chain order; safeMessage turns null into "", so
        // later checks can use isEmpty without null tests.
        String[] messages = new String[throwables.size()];
        for (int i = 0; i < throwables.size(); i++) {
            messages[i] = safeMessage(throwables.get(i));
        }

        // Type matches beat every message rule, e.g. a ClientAbortException wrapping a cause whose
        // message says "Status Code: 503" is still client_abort.
        String typeLabel = labelFromExceptionTypes(throwables);
        if (typeLabel != null) {
            return typeLabel;
        }

        // Example: chain [wrapper "Upload failed", cause "Status Code: 404"] starts at index 1 and
        // yields not_found, while [wrapper "Status Code: 500", cause with null message] keeps
        // index 0 and yields server_error.
        int messageRuleFromIndex = hasDeeperNonEmptyMessages(messages) ? 1 : 0;
        return classifyMessageRules(messages, messageRuleFromIndex, messages.length - 1);
    }

    @Nullable
    private static String labelFromExceptionTypes(List<Throwable> throwables) {
        // Two separate passes make client aborts win over socket timeouts wherever either sits,
        // e.g. a SocketTimeoutException wrapping a ClientAbortException gives client_abort.
        for (Throwable t : throwables) {
            if (t instanceof ClientAbortException
                || t instanceof ClientInputStreamException) {
                return CLIENT_ABORT;
            }
        }
        for (Throwable t : throwables) {
            if (t instanceof SocketTimeoutException) {
                return SOCKET_TIMEOUT;
            }
        }
        return null;
    }

    private static boolean hasDeeperNonEmptyMessages(String[] messages) {
        // Starts at 1 because only causes below the outermost throwable count.
        for (int i = 1; i < messages.length; i++) {
            if (!messages[i].isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static String classifyMessageRules(String[] messages, int fromIndex, int toIndex) {
        // The keyword pass over all messages finishes before any status code is parsed, so a
        // keyword in an outer message beats a status code in a deeper one; in each pass the
        // deepest message is checked first.
        for (int i = toIndex; i >= fromIndex; i--) {
            String message = messages[i];
            if (message.isEmpty()) {
                continue;
            }
            String keywordLabel = labelFromMessageKeywords(message);
            if (keywordLabel != null) {
                return keywordLabel;
            }
        }

        for (int i = toIndex; i >= fromIndex; i--) {
            String message = messages[i];
            if (message.isEmpty()) {
                continue;
            }
            int statusCode = extractStatusCode(message);
            // Zero means no code was found or it did not parse, so the search moves on to the next
            // outer message.
            if (statusCode <= 0) {
                continue;
            }
            return labelFromReflectedHttpStatus(statusCode);
        }
        return OTHER;
    }

    @Nullable
    private static String labelFromMessageKeywords(String message) {
        // Locale.ROOT keeps lowercasing independent of the default locale, so the lowercase
        // phrases below match reliably.
        String messageLower = message.toLowerCase(Locale.ROOT);
        // Rules are tried in this order and the first hit wins, so a message with both "rate
        // limit" and "authorization header is malformed" gives rate_limit.
        if (messageLower.contains("slow down")
                || messageLower.contains("reduce your request rate")
                || messageLower.contains("rate limit")) {
            return RATE_LIMIT;
        }
        if (messageLower.contains("authorizationheadermalformed")
                || messageLower.contains("authorization header is malformed")) {
            return CREDENTIALS_OR_AUTH;
        }
        if (messageLower.contains("content input stream does not support mark/reset")
                || messageLower.contains("the connection was closed during the request")
                || messageLower.contains("fewer bytes than the specified content-length")) {
            return CLIENT_ERROR;
        }
        if (messageLower.contains("nohttpresponseexception")
                || HOST_PORT_FAILED_TO_RESPOND_PATTERN.matcher(message).find()) {
            return SERVICE_UNAVAILABLE;
        }
        if (messageLower.contains("couldn't verify binary exist")) {
            return SERVER_ERROR;
        }
        return null;
    }

    private static int extractStatusCode(String message) {
        try {
            // Patterns are tried in a fixed order and the first match decides, e.g. "Status Code:
            // 403, Error Code: 500" yields 403.
            Matcher statusMatcher = STATUS_CODE_PATTERN.matcher(message);
            if (statusMatcher.find()) {
                return Integer.parseInt(statusMatcher.group(1));
            }
            Matcher errorCodeMatcher = ERROR_CODE_PATTERN.matcher(message);
            if (errorCodeMatcher.find()) {
                return Integer.parseInt(errorCodeMatcher.group(1));
            }
            Matcher leadingStatusWithColonMatcher = LEADING_STATUS_WITH_COLON_PATTERN.matcher(message);
            if (leadingStatusWithColonMatcher.find()) {
                return Integer.parseInt(leadingStatusWithColonMatcher.group(2));
            }
            Matcher serviceUnavailableStatusTextMatcher = SERVICE_UNAVAILABLE_STATUS_TEXT_PATTERN.matcher(message);
            return serviceUnavailableStatusTextMatcher.find() ? Integer.parseInt(serviceUnavailableStatusTextMatcher.group(1)) : 0;
        } catch (NumberFormatException e) {
            log.trace("Failed to parse status code from message: " + message, e);
        }
        return 0;
    }

    private static List<Throwable> safeThrowableList(@Nullable Throwable throwable) {
        if (throwable == null) {
            return List.of();
        }
        try {
            // Returns the throwable followed by its causes; commons-lang stops at a cause already
            // in the list, so a cyclic chain still ends.
            return ExceptionUtils.getThrowableList(throwable);
        } catch (RuntimeException e) {
            log.trace("Failed to read throwable chain for '{}' due to '{}'. Falling back to single throwable.",
                    safeThrowableClassName(throwable),
                    e.getMessage());
            // On failure the chain is just the failure itself, so only its own type and message
            // are classified.
            return List.of(throwable);
        }
    }

    private static Throwable[] safeSuppressed(Throwable throwable) {
        try {
            return throwable.getSuppressed();
        } catch (RuntimeException e) {
            log.trace("Failed to read suppressed exceptions for '{}' due to '{}'.",
                    safeThrowableClassName(throwable),
                    e.getMessage());
            // An empty array makes the caller skip this throwable's suppressed exceptions.
            return new Throwable[0];
        }
    }

    private static String safeMessage(@Nullable Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        try {
            // Both null and empty messages become "".
            return StringUtils.defaultIfEmpty(throwable.getMessage(), "");
        } catch (RuntimeException e) {
            log.trace("Failed reading throwable message for '{}' due to '{}'.",
                    safeThrowableClassName(throwable),
                    e.getMessage());
            return "";
        }
    }

    /**
     * Used only to name throwables in trace logs when a read fails.
     */
    private static String safeThrowableClassName(@Nullable Throwable throwable) {
        if (throwable == null) {
            return "<null>";
        }
        try {
            return throwable.getClass().getName();
        } catch (RuntimeException e) {
            return "<class unavailable>";
        }
    }

    private static String labelFromReflectedHttpStatus(int code) {
        return switch (code) {
            // Examples: 401 gives credentials_or_auth, 504 gives upstream_timeout, 502 gives
            // service_unavailable.
            case 401 -> CREDENTIALS_OR_AUTH;
            case 403 -> ACCESS_DENIED;
            case 404 -> NOT_FOUND;
            case 408, 504 -> UPSTREAM_TIMEOUT;
            case 429 -> RATE_LIMIT;
            case 502, 503 -> SERVICE_UNAVAILABLE;
            default -> labelForOtherReflectedHttpStatus(code);
        };
    }

    private static String labelForOtherReflectedHttpStatus(final int code) {
        // Codes without an explicit case fall into ranges here, e.g. 500 or 507 give server_error;
        // codes above 599 from the unbounded patterns, e.g. 999, also give server_error.
        if (code >= 500) {
            return SERVER_ERROR;
        }
        if (code >= 400) {
            return CLIENT_ERROR;
        }
        // Codes below 400 keep their number, e.g. 302 becomes http_302.
        return "http_" + code;
    }

    private static void logClassificationAtTrace(List<Throwable> chain, String label, Throwable failure) {
        // Returning early avoids building the chain description and stack trace when trace logging
        // is off.
        if (!log.isTraceEnabled()) {
            return;
        }
        try {
            // The text starts with the label, then lists each chain member as simple class name
            // and message, joined by arrows, e.g. "IOException: N/A" for a null message.
            StringJoiner joiner = new StringJoiner(" -> ", "Upload failure classified as '" + label + "':\n -> ", "");
            chain.forEach(t -> {
                if (t == null) {
                    joiner.add("<null throwable>\n");
                    return;
                }
                String message;
                try {
                    message = Objects.requireNonNullElse(t.getMessage(), "N/A");
                } catch (RuntimeException e) {
                    message = "<message unavailable>";
                }
                String simpleName;
                try {
                    simpleName = t.getClass().getSimpleName();
                } catch (RuntimeException e) {
                    simpleName = "<class unavailable>";
                }
                joiner.add(simpleName + ": " + message + "\n");
            });
            String stackTrace;
            try {
                stackTrace = ExceptionUtils.getStackTrace(failure);
            } catch (RuntimeException e) {
                stackTrace = "<stacktrace unavailable: %s>".formatted(e.getMessage());
            }
            log.trace("{}\nFull stacktrace:\n{}", joiner.toString(), stackTrace);
        } catch (RuntimeException e) {
            // Any RuntimeException while building the text is logged here and dropped, so labelFor
            // still returns its label.
            log.trace("Failed to log classification for label '{}': {}", label, e.getMessage());
        }
    }

    private UploadFailureMetricLabelResolver() {
        // Throwing also blocks instantiation through reflection.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
