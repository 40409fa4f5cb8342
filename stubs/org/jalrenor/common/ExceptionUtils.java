// Stand-in for the maker's common library (org.jalrenor.common), written for this project.
package org.jalrenor.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.Callable;

public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    /**
     * Runs the callable and returns its result; checked exceptions are rethrown unchecked
     * (IOException as UncheckedIOException, others wrapped in RuntimeException).
     */
    public static <T> T wrapException(Callable<T> callable) {
        try {
            return callable.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
