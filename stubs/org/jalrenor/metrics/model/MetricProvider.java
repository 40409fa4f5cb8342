// Stand-in for the maker's metrics library (org.jalrenor.metrics.model), written for this project.
package org.jalrenor.metrics.model;

import java.util.List;

/**
 * A source of metrics, collected periodically by the host.
 */
public interface MetricProvider {

    enum ReportType {
        CONTINUOUS
    }

    String getName();

    String getDescription();

    long getRefreshIntervalMillis();

    List<Metric> collect();

    ReportType getReportType();

    long getLastUpdatedMillis();
}
