/*
 * Formats an exception's cause chain as text without stack traces, and logs a message either with
 * a full stack at debug level or with the chain appended, depending on whether debug logging is
 * on.
 */
package org.jalrenor.storage.util;

import java.util.List;

import lombok.NonNull;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;

public final class StorageExceptionUtils {
    /**
     * Example: an IOException "disk" caused by a NullPointerException with no message gives
     * "java.io.IOException: disk\nCaused by: java.lang.NullPointerException: null".
     */
    public static String getAllMessagesWithoutStack(@NonNull Throwable e) {
        StringBuilder sb = new StringBuilder();
        List<Throwable> throwableList = ExceptionUtils.getThrowableList(e);
        for (int i = 0; i < throwableList.size(); i++) {
            Throwable current = throwableList.get(i);
            if (i > 0) {
                sb.append("Caused by: ");
            }
            sb.append(current.getClass().getName()).append(": ").append(current.getMessage());
            if (i != throwableList.size() - 1) {
                // all lines except the last one
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    public static void debugOrWarn(Logger log, String msg, @NonNull Throwable e) {
        handleExceptionAndMessage(log, msg, e, log::warn);
    }

    public static void debugOrError(Logger log, String msg, @NonNull Throwable e) {
        handleExceptionAndMessage(log, msg, e, log::error);
    }

    private static void handleExceptionAndMessage(Logger log, String msg, @NonNull Throwable e, LogFunction logFunction) {
        // A null message becomes empty so the concatenation below does not print "null".
        msg = msg == null ? "" : msg;
        // With debug on, the message goes to the chosen level and the stack to debug as a separate
        // entry; otherwise one entry carries the message, a newline and the cause chain.
        if (log.isDebugEnabled()) {
            logFunction.log(msg);
            log.debug("", e);
        } else {
            logFunction.log(msg + "\n%s".formatted(getAllMessagesWithoutStack(e)));
        }
    }


    @FunctionalInterface
    interface LogFunction {
        void log(String msg);
    }

    private StorageExceptionUtils() {
        // Also blocks instantiation through reflection.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
