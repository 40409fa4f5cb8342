package org.jalrenor.storage.binstore.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.http.HttpHost;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.jalrenor.metrics.model.Metric;
import org.junit.jupiter.api.Test;

class StorageHttpPoolMetricHelperTest {

    @Test
    void reportsTheStatsOfTheConnectionPool() throws Exception {
        try (PoolingHttpClientConnectionManager pool = new PoolingHttpClientConnectionManager()) {
            pool.setMaxTotal(7);
            // Leasing reserves a pool entry without opening a socket, so nothing needs to listen
            // on port 9. The lease is what makes leased 1 and available 0.
            pool.requestConnection(new HttpRoute(new HttpHost("127.0.0.1", 9)), null).get(5, TimeUnit.SECONDS);

            Map<String, Object> metrics = StorageHttpPoolMetricHelper.collect(pool, "s3-pool", "s3-1").stream()
                    .peek(m -> assertEquals(Map.of("name", "s3-pool", "id", "s3-1"), m.getLabels()))
                    .collect(Collectors.toMap(Metric::getName, Metric::getValue));

            // max is the value set above, 7; nothing is waiting, so pending is 0.
            assertEquals(Map.of("http_connection_available", 0.0, "http_connection_leased", 1.0,
                    "http_connection_pending", 0.0, "http_connection_max", 7.0), metrics);
        }
    }
}
