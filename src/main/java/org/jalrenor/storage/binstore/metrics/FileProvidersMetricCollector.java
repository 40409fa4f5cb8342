/*
 * Adapts the internal binary service to the metrics framework as a continuously reporting
 * provider, refreshed every 60 seconds. Each collect call passes straight through to the service's
 * own collectMetrics, so what gets reported is decided by the service and not by this class.
 */
package org.jalrenor.storage.binstore.metrics;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jalrenor.metrics.model.Metric;
import org.jalrenor.metrics.model.MetricProvider;
import org.jalrenor.storage.binstore.InternalBinaryService;

public class FileProvidersMetricCollector implements MetricProvider {

    private final InternalBinaryService binaryService;

    public FileProvidersMetricCollector(InternalBinaryService binaryService) {
        this.binaryService = binaryService;
    }

    @Override
    public String getName() {
        return "jfsh";
    }

    @Override
    public String getDescription() {
        return "Binary providers metrics";
    }

    @Override
    public long getRefreshIntervalMillis() {
        // 60 seconds converts to 60000 milliseconds.
        return TimeUnit.SECONDS.toMillis(60);
    }

    @Override
    public List<Metric> collect() {
        return binaryService.collectMetrics();
    }

    @Override
    public ReportType getReportType() {
        return MetricProvider.ReportType.CONTINUOUS;
    }

    @Override
    public long getLastUpdatedMillis() {
        // Always returns 0 here, whatever has been collected.
        return 0;
    }

}
