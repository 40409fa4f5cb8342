package org.jalrenor.storage.binstore.metrics;

import static org.jalrenor.storage.binstore.metrics.UploadFailureMetricLabelResolver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.SocketTimeoutException;

import org.apache.catalina.connector.ClientAbortException;
import org.junit.jupiter.api.Test;

class UploadFailureMetricLabelResolverTest {

    @Test
    void exceptionTypesAnywhereInTheChainComeFirst() {
        // A ClientAbortException deep in the chain wins over the status 500 in the top message.
        assertEquals(CLIENT_ABORT, labelFor(new RuntimeException("Status Code: 500",
                new IOException("copy failed", new ClientAbortException("Broken pipe")))));
        assertEquals(SOCKET_TIMEOUT, labelFor(new UncheckedIOException(new SocketTimeoutException("Read timed out"))));
    }

    @Test
    void messagesAreReadFromTheDeepestCause() {
        assertEquals(ACCESS_DENIED, labelFor(new RuntimeException("upload failed",
                new IOException("Access Denied (Service: S3; Status Code: 403; Error Code: AccessDenied)"))));
        // The 503 of the deepest cause wins over the 404 of the top message.
        assertEquals(SERVICE_UNAVAILABLE, labelFor(new RuntimeException("Status Code: 404", new IOException("error code: 503"))));
        assertEquals(UPSTREAM_TIMEOUT, labelFor(new IOException("504 : Gateway Timeout")));
        assertEquals(RATE_LIMIT, labelFor(new IOException("Please reduce your request rate. Status Code: 503")),
                "keywords before status codes");
    }

    @Test
    void suppressedCausesAreTheFallback() {
        IOException failure = new IOException("upload failed");
        // Suppressed exceptions, with their own causes, are read only when the main chain gives no
        // label.
        failure.addSuppressed(new IllegalStateException("cleanup", new IOException("Error Code: 401")));
        assertEquals(CREDENTIALS_OR_AUTH, labelFor(failure));

        IOException classified = new IOException("Status Code: 404");
        classified.addSuppressed(new ClientAbortException("Broken pipe"));
        // The main chain's 404 wins over the suppressed client abort.
        assertEquals(NOT_FOUND, labelFor(classified));
    }

    @Test
    void unknownFailuresAreOther() {
        assertEquals(OTHER, labelFor(null));
        // No exception, or messages with no known keyword or code, give OTHER.
        assertEquals(OTHER, labelFor(new IOException("disk full", new IOException())));
    }
}
