package org.jalrenor.storage.audit.request.out;

import static org.junit.jupiter.api.Assertions.*;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.*;
import org.apache.http.util.EntityUtils;
import org.jalrenor.storage.binstore.ifc.model.BinaryRequestOutKeys;
import org.junit.jupiter.api.*;
import org.slf4j.LoggerFactory;

/** Log lines are read with the MDC they were written with. */
class RequestOutProcessorTest {

    private final List<Map<String, String>> lines = new CopyOnWriteArrayList<>();
    private final AppenderBase<ILoggingEvent> appender = new AppenderBase<>() {
        @Override
        protected void append(ILoggingEvent event) {
            // The MDC is copied when the line is appended, so later MDC changes do not alter what
            // was recorded.
            lines.add(Map.copyOf(event.getMDCPropertyMap()));
        }
    };
    private final Logger requestOutLog = (Logger) LoggerFactory.getLogger(RequestOutProcessor.RequestOutLogger.class);
    private final RequestOutProcessor processor = new RequestOutProcessor();
    private HttpServer server;
    private CloseableHttpClient client;
    private String base;

    @BeforeEach
    void start() throws IOException {
        appender.start();
        requestOutLog.addAppender(appender);
        // Port 0 lets the system pick a free port. base reads it after the server is bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/binaries", exchange -> {
            exchange.getResponseHeaders().add("X-Storage-Content-Length", "7");
            exchange.sendResponseHeaders(200, 7);
            exchange.getResponseBody().write("content".getBytes());
            exchange.close();
        });
        server.createContext("/broken", exchange -> {
            // An exception thrown from the handler makes the server close the exchange without a
            // response, so the client gets an IOException.
            throw new IOException("dropped without a response");
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The processor is the first request interceptor and the last response interceptor. The
        // casts pick the overloads. Without retries, the broken request fails exactly once.
        client = HttpClients.custom().addInterceptorFirst((HttpRequestInterceptor) processor)
                .addInterceptorLast((HttpResponseInterceptor) processor).disableAutomaticRetries().build();
    }

    @AfterEach
    void stop() throws IOException {
        client.close();
        server.stop(0);
        requestOutLog.detachAppender(appender);
    }

    @Test
    void logsOneLineWhenTheResponseEntityIsClosed() throws Exception {
        // The query carries a signature, and the whole query is expected to become SENSITIVE_DATA
        // in the logged url.
        HttpGet get = new HttpGet(base + "/binaries/ab/abcd?X-Jfrog-Username=internal_jfrog_storage&signature=secret");
        get.addHeader("X-Checksum-Sha1", "abcd");
        get.addHeader("X-Jfrog-Repository-Key", "libs-release");
        try (CloseableHttpResponse response = client.execute(get)) {
            // Nothing is logged before the entity is read. The line comes when it is consumed and
            // closed.
            assertEquals(List.of(), lines, "not before the entity is read");
            assertEquals("content", EntityUtils.toString(response.getEntity()));
        }

        assertEquals(1, lines.size());
        Map<String, String> line = lines.get(0);
        // The line holds exactly the keys of BinaryRequestOutKeys, no more and no fewer.
        assertEquals(Arrays.stream(BinaryRequestOutKeys.values()).map(BinaryRequestOutKeys::getKeyName)
                .collect(Collectors.toSet()), line.keySet());
        assertEquals(List.of("GET", base + "/binaries/ab/abcd?SENSITIVE_DATA", "200", "OK", "abcd", "libs-release", "7"),
                List.of(line.get("method"), line.get("url"), line.get("status"), line.get("message"),
                        line.get("sha1"), line.get("repo"), line.get("length")));
    }

    @Test
    void aFailedRequestIsLoggedWithStatusMinusOne() {
        HttpClientContext context = HttpClientContext.create();
        HttpGet get = new HttpGet(base + "/broken?a=b");
        get.addHeader("X-Actual-Length", "5");
        IOException failure = assertThrows(IOException.class, () -> client.execute(get, context).close());

        // No response interceptor runs on a failed request, so the failure is handed to the
        // processor directly.
        processor.process(failure, context);

        assertEquals(1, lines.size());
        Map<String, String> line = lines.get(0);
        // Here the query is kept as it is, and the length comes from the X-Actual-Length header.
        assertEquals(List.of("-1", failure.getMessage(), base + "/broken?a=b", "5"),
                List.of(line.get("status"), line.get("message"), line.get("url"), line.get("length")));
    }
}
