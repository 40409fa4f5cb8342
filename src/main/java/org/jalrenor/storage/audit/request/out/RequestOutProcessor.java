package org.jalrenor.storage.audit.request.out;

import jakarta.annotation.Nullable;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpMessage;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.RequestLine;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;
import org.apache.http.protocol.HttpProcessor;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.ifc.model.BinaryRequestOutKeys;
import org.jalrenor.storage.binstore.providers.base.CloudBinaryProvider;
import org.slf4j.MDC;

/**
 * Writes outgoing HTTP requests and the outcome of their responses to the outbound request log.
 */
@Slf4j
public class RequestOutProcessor implements HttpProcessor {
    private static final String CONTEXT_KEY = RequestOutProcessor.class.getName();
    private static final String INTERNAL_SIGNED_URL_QUERY_PARAM =
            BinaryElementHeaders.USERNAME.getHeaderName() + "=" + CloudBinaryProvider.INTERNAL_SIGNED_URL_REDIRECT_USER_NAME;

    private static final String INTERNAL_SIGNED_URL_QUERY_PARAM_STUB = "?SENSITIVE_DATA";

    // For outgoing requests
    public void process(final HttpRequest request, final HttpContext context) {
        Optional<HttpContext> optionalContext = Optional.ofNullable(context);

        String targetHost = optionalContext
                .filter(HttpCoreContext.class::isInstance)
                .map(HttpCoreContext.class::cast)
                .map(HttpCoreContext::getTargetHost)
                .map(HttpHost::toURI)
                .orElse("");

        String sha1 = getHeaderValue(request, BinaryElementHeaders.CHECKSUM_SHA1.getHeaderName()).orElse("");

        // "-1" stands for an unknown length until a storage content length header on the response
        // replaces it.
        String length = getHeaderValue(request, BinaryElementHeaders.ACTUAL_LENGTH.getHeaderName()).orElse("-1");

        String repoKey = getHeaderValue(request, BinaryElementHeaders.REPOSITORY_KEY.getHeaderName()).orElse("");

        // Keep the request details in the context until the response arrives; internal signed URLs are masked
        if (request != null) {
            RequestLine requestLine = request.getRequestLine();

            // Without a context nothing is stored, so the response to this request is never
            // logged.
            optionalContext.ifPresent(
                    c -> {
                        String uri = requestLine.getUri();
                        int queryIndex = uri.indexOf('?');

                        // The path is kept and the whole query is masked, so a URI such as
                        // "/bin/x?..." that contains the internal signed-URL parameter is logged
                        // as "/bin/x?SENSITIVE_DATA".
                        if (queryIndex != -1 && uri.contains(INTERNAL_SIGNED_URL_QUERY_PARAM)) {
                            uri = uri.substring(0, queryIndex) + INTERNAL_SIGNED_URL_QUERY_PARAM_STUB;
                        }

                        c.setAttribute(
                                CONTEXT_KEY,
                                new RequestOutLogger(requestLine.getMethod(), targetHost + uri, repoKey, sha1, length));
                    });
        }
    }

    // For responses to outgoing requests
    public void process(final HttpResponse response, final HttpContext context) {

        // A response without a status line is still logged, as status -1 with "UNKNOWN".
        Optional.
                ofNullable(response.getStatusLine()).
                ifPresentOrElse(
                        status -> processResponse(context, response, status.getStatusCode(), status.getReasonPhrase()),
                        () -> processResponse(context, response, -1, "UNKNOWN"));
    }

    // For failed outgoing requests
    public void process(@NonNull Exception e, @Nullable HttpContext context) {
        // No response exists, so the entry is written at once with status -1 and the exception
        // message, which may be null.
        processResponse(context, null, -1, e.getMessage());
    }

    /**
     * Log out the outgoing HTTP request.
     *
     * @param context   The HttpContext for the current request.
     * @param response  The current response.
     * @param status    The status code of the current request.
     * @param statusMsg The message of the current request, in case of an error.
     */
    @SuppressWarnings({"java:S2095", "squid:S2095"})
    private void processResponse(HttpContext context, HttpResponse response, int status, String statusMsg) {
        /*
            When the response has an entity, logging is deferred
            until the entity's content stream is closed.
        */
        if (context != null) {
            try {
                Object logAttr = context.getAttribute(CONTEXT_KEY);

                if (logAttr instanceof RequestOutLogger logger) {

                    if (response == null) {
                        // A failed request: there is no response entity to wait for
                        logger.log(status, statusMsg);
                        return;
                    }

                    // The entity is swapped on the response kept in the context, while the length
                    // header is read from the response passed in.
                    Object coreObj = context.getAttribute(HttpCoreContext.HTTP_RESPONSE);

                    if (coreObj instanceof HttpResponse basicHttpResponse) {

                        getHeaderValue(response, BinaryElementHeaders.STORAGE_CONTENT_LENGTH.getHeaderName()).ifPresent(logger::setLength);

                        HttpEntity originalResponseEntity = basicHttpResponse.getEntity();
                        if (originalResponseEntity != null) {
                            // Logging waits until the caller closes the content stream, so the
                            // duration includes reading the body; a body stream that is never
                            // closed is never logged.
                            HttpEntity internalEntity = new TrackingHttpEntity(originalResponseEntity, () -> logger.log(status, statusMsg));
                            basicHttpResponse.setEntity(internalEntity);
                        } else {
                            logger.log(status, statusMsg);
                        }
                    } else {
                        // In this case no entry is written for the request at all.
                        log.debug("Could not write the outbound request to the outbound request log. The response object is not an instance of HttpResponse!");
                    }

                }

            } finally {
                // Always removed, even when nothing was logged, so a second response or failure on
                // the same context finds no logger and logs nothing.
                context.removeAttribute(CONTEXT_KEY);
            }
        }
    }

    /**
     * Helper method to populate the data required for each MDC
     */
    private Optional<String> getHeaderValue(final HttpMessage httpMessage, final String headerName) {

        return httpMessage == null ?
                Optional.empty() :
                Optional.ofNullable(httpMessage.getFirstHeader(headerName)).map(NameValuePair::getValue);

    }

    /**
     * Holds the details of an outgoing request, and the time it started, until its outcome is logged.
     */
    @EqualsAndHashCode(exclude = "start")
    @Slf4j
    static class RequestOutLogger {

        /**
         * start is left out of equality, so loggers differing only in start time are equal.
         */
        private final Instant start;
        private final String httpMethod;
        private final String callUri;
        private final String repoKey;
        private final String sha1;
        /**
         * Not final because setLength may replace it with the length reported by the response.
         */
        private String length;

        private RequestOutLogger(final String httpMethod, final String callUri, final String repoKey, final String sha1, final String length) {

            this.httpMethod = httpMethod;
            this.callUri = callUri;
            // Duration is measured from here, when the request is processed, to the moment log
            // runs.
            start = Instant.now();
            this.repoKey = repoKey;
            this.sha1 = sha1;
            this.length = length;
        }

        /**
         * Actual logging call.
         * Records what is contained in this object in MDC.
         */
        private void log(final int statusCode, final String statusText) {
            long duration = Duration.between(start, Instant.now()).toMillis();
            String status = String.valueOf(statusCode);
            /*
                Each value is put in the MDC for the log appender.
                MDC is cleared in 'try' block exit.
            */
            try (
                    MDC.MDCCloseable mdcMethod = MDC.putCloseable(BinaryRequestOutKeys.KEY_METHOD.getKeyName(), httpMethod);
                    MDC.MDCCloseable mdcUrl = MDC.putCloseable(BinaryRequestOutKeys.KEY_URL.getKeyName(), callUri);
                    MDC.MDCCloseable mdcDuration = MDC.putCloseable(BinaryRequestOutKeys.KEY_DURATION.getKeyName(), String.valueOf(duration));
                    MDC.MDCCloseable mdcStatus = MDC.putCloseable(BinaryRequestOutKeys.KEY_STATUS.getKeyName(), status);
                    MDC.MDCCloseable mdcMessage = MDC.putCloseable(BinaryRequestOutKeys.KEY_MESSAGE.getKeyName(), statusText);
                    MDC.MDCCloseable mdcSha1 = MDC.putCloseable(BinaryRequestOutKeys.KEY_SHA1.getKeyName(), sha1);
                    MDC.MDCCloseable mdcLength = MDC.putCloseable(BinaryRequestOutKeys.KEY_LENGTH.getKeyName(), length);
                    MDC.MDCCloseable mdcRepo = MDC.putCloseable(BinaryRequestOutKeys.KEY_REPO.getKeyName(), repoKey);
                    MDC.MDCCloseable mdcDateTime = MDC.putCloseable(BinaryRequestOutKeys.KEY_DATE_TIME.getKeyName(), start.toString())
            ) {
                // The message is empty; the entry's content is carried only by the MDC values
                // above. Closing removes each key rather than restoring a value the thread held
                // before.
                log.info("");
            }
        }

        private void setLength(final String length) {
            // A null value keeps the length taken from the request.
            if (length != null) {
                this.length = length;
            }
        }
    }
}
