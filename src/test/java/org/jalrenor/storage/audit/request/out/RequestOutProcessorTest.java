package org.jalrenor.storage.audit.request.out;

import static org.junit.jupiter.api.Assertions.*;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.ifc.model.BinaryRequestOutKeys;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/**
 * The processor plugged into a real HttpClient as its first request and last response interceptor,
 * calling a local server; the log lines are read with the MDC they were written with.
 */
class RequestOutProcessorTest {

    private final List<Map<String, String>> logLines = new CopyOnWriteArrayList<>();
    private final AppenderBase<ILoggingEvent> appender = new AppenderBase<>() {
        @Override
        protected void append(ILoggingEvent event) {
            logLines.add(Map.copyOf(event.getMDCPropertyMap()));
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
        requestOutLog.setLevel(Level.INFO);
        requestOutLog.addAppender(appender);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/binaries", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = "content".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add(BinaryElementHeaders.STORAGE_CONTENT_LENGTH.getHeaderName(), "7");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/broken", exchange -> {
            throw new IOException("the server drops the connection without a response");
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        client = HttpClients.custom()
                .addInterceptorFirst((HttpRequestInterceptor) processor)
                .addInterceptorLast((HttpResponseInterceptor) processor)
                .disableAutomaticRetries()
                .build();
    }

    @AfterEach
    void stop() throws IOException {
        client.close();
        server.stop(0);
        requestOutLog.detachAppender(appender);
    }

    @Test
    void logsOneLineWhenTheResponseEntityIsClosed() throws Exception {
        HttpGet get = new HttpGet(base + "/binaries/ab/abcd");
        get.addHeader(BinaryElementHeaders.CHECKSUM_SHA1.getHeaderName(), "abcd");
        get.addHeader(BinaryElementHeaders.REPOSITORY_KEY.getHeaderName(), "libs-release");
        try (CloseableHttpResponse response = client.execute(get)) {
            assertEquals(List.of(), logLines, "nothing is logged before the entity is consumed");
            assertEquals("content", EntityUtils.toString(response.getEntity()));
        }

        assertEquals(1, logLines.size());
        Map<String, String> line = logLines.get(0);
        assertEquals(Arrays.stream(BinaryRequestOutKeys.values()).map(BinaryRequestOutKeys::getKeyName)
                .collect(Collectors.toSet()), line.keySet());
        assertEquals("GET", line.get("method"));
        assertEquals(base + "/binaries/ab/abcd", line.get("url"));
        assertEquals("200", line.get("status"));
        assertEquals("OK", line.get("message"));
        assertEquals("abcd", line.get("sha1"));
        assertEquals("libs-release", line.get("repo"));
        assertEquals("7", line.get("length"), "the storage content length of the response");
        assertTrue(Long.parseLong(line.get("duration")) >= 0);
        assertFalse(Instant.parse(line.get("date_time")).isAfter(Instant.now()));
    }

    @Test
    void masksTheQueryOfAnInternalSignedUrl() throws Exception {
        HttpPut put = new HttpPut(base + "/binaries/ab/abcd?X-Jfrog-Username=internal_jfrog_storage&signature=secret");
        put.addHeader(BinaryElementHeaders.ACTUAL_LENGTH.getHeaderName(), "5");
        put.setEntity(new StringEntity("12345"));
        try (CloseableHttpResponse response = client.execute(put)) {
            EntityUtils.consume(response.getEntity());
        }
        HttpGet other = new HttpGet(base + "/binaries/ab/abcd?version=2");
        try (CloseableHttpResponse response = client.execute(other)) {
            EntityUtils.consume(response.getEntity());
        }

        assertEquals(2, logLines.size());
        assertEquals("PUT", logLines.get(0).get("method"));
        assertEquals(base + "/binaries/ab/abcd?SENSITIVE_DATA", logLines.get(0).get("url"));
        assertEquals(base + "/binaries/ab/abcd?version=2", logLines.get(1).get("url"), "other queries stay");
        assertEquals("", logLines.get(1).get("sha1"));
    }

    @Test
    void aFailedRequestIsLoggedWithStatusMinusOne() {
        HttpClientContext context = HttpClientContext.create();
        IOException failure = assertThrows(IOException.class,
                () -> client.execute(new HttpGet(base + "/broken"), context).close());

        processor.process(failure, context);

        assertEquals(1, logLines.size());
        Map<String, String> line = logLines.get(0);
        assertEquals("-1", line.get("status"));
        assertEquals(failure.getMessage(), line.get("message"));
        assertEquals(base + "/broken", line.get("url"));
        assertEquals("-1", line.get("length"), "no length was known");
    }
}
