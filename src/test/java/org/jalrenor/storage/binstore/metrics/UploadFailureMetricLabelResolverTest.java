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
    void exceptionTypesDeepInTheChainComeFirst() {
        Throwable abort = new RuntimeException("Status Code: 500",
                new IOException("copy failed", new ClientAbortException("Broken pipe")));
        assertEquals(CLIENT_ABORT, labelFor(abort));
        assertEquals(SOCKET_TIMEOUT, labelFor(new UncheckedIOException(new SocketTimeoutException("Read timed out"))));
    }

    @Test
    void statusCodesAreReadFromTheDeepestMessage() {
        assertEquals(ACCESS_DENIED, labelFor(new RuntimeException("upload failed",
                new IOException("Access Denied (Service: S3; Status Code: 403; Error Code: AccessDenied)"))));
        assertEquals(SERVICE_UNAVAILABLE, labelFor(new RuntimeException("Status Code: 404", new IOException("error code: 503"))));
        assertEquals(NOT_FOUND, labelFor(new IOException("Status Code: 404")), "a lone outer message counts");
        assertEquals(UPSTREAM_TIMEOUT, labelFor(new IOException("504 : Gateway Timeout")));
        assertEquals(SERVER_ERROR, labelFor(new IOException("Status Code: 507")));
        assertEquals(CLIENT_ERROR, labelFor(new IOException("Status Code: 409")));
        assertEquals("http_302", labelFor(new IOException("302 : Found")));
    }

    @Test
    void keywordsWinOverStatusCodes() {
        assertEquals(RATE_LIMIT, labelFor(new IOException("Please reduce your request rate. Status Code: 503")));
        assertEquals(SERVICE_UNAVAILABLE, labelFor(new RuntimeException("wrapped",
                new IOException("127.0.0.1:9000 failed to respond"))));
    }

    @Test
    void suppressedCausesAreTheFallback() {
        IOException failure = new IOException("upload failed");
        failure.addSuppressed(new IllegalStateException("cleanup", new IOException("Error Code: 401")));
        assertEquals(CREDENTIALS_OR_AUTH, labelFor(failure));

        IOException typed = new IOException("Status Code: 404");
        typed.addSuppressed(new ClientAbortException("Broken pipe"));
        assertEquals(NOT_FOUND, labelFor(typed), "the main chain is classified before its suppressed causes");
    }

    @Test
    void unknownFailuresAreOther() {
        assertEquals(OTHER, labelFor(null));
        assertEquals(OTHER, labelFor(new IOException("disk full")));
        assertEquals(OTHER, labelFor(new IllegalStateException()));
    }
}
