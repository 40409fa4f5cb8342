// Stand-in for the maker's metrics library (org.jalrenor.metrics.model), written for this project.
package org.jalrenor.metrics.model;

import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * One reported metric value. Summaries also carry the observation count, the sum and the quantiles.
 */
@Getter
@Builder
@ToString
public class Metric {

    public enum MetricType {
        COUNTER, GAUGE, BYTES, SECONDS, SUMMARY
    }

    private final String name;
    private final String description;
    private final MetricType type;
    private final double value;
    @Builder.Default
    private final Map<String, Object> labels = Map.of();
    /** Summaries only: number of observations. */
    private final long count;
    /** Summaries only: sum of the observations. */
    private final double sum;
    /** Summaries only: quantile -> value over the summary's age window. */
    @Builder.Default
    private final Map<Double, Double> quantiles = Map.of();
}
