// Stand-in for the maker's metrics library (org.jalrenor.metrics.model), written for this project.
package org.jalrenor.metrics.model;

import com.google.common.math.Quantiles;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * A quantile summary: count and sum over all observations, quantiles over the observations
 * of the last {@code ageSeconds} (interpolated, computed by Guava's {@link Quantiles}).
 * The window keeps at most {@value #MAX_SAMPLES} samples, dropping the oldest first.
 */
public class Summary {

    static final int MAX_SAMPLES = 100_000;
    private static final int SCALE = 1_000_000;

    private final String name;
    private final Map<String, Object> labels;
    private final TreeSet<Double> quantiles;
    private final String description;
    private final long ageNanos;

    private final Deque<long[]> window = new ArrayDeque<>(); // {observedAtNanos, Double.doubleToLongBits(value)}
    private long count;
    private double sum;

    /**
     * @param quantiles  quantile (0..1) -> allowed error; the error is accepted but the quantiles are computed exactly
     * @param ageSeconds how long an observation counts towards the quantiles
     */
    public Summary(String name, Map<String, String> labels, Map<Double, Double> quantiles, String description,
            int ageSeconds) {
        if (ageSeconds <= 0) {
            throw new IllegalArgumentException("ageSeconds must be positive");
        }
        for (double q : quantiles.keySet()) {
            if (q < 0 || q > 1) {
                throw new IllegalArgumentException("Quantile out of range: " + q);
            }
        }
        this.name = name;
        this.labels = new HashMap<>(labels);
        this.quantiles = new TreeSet<>(quantiles.keySet());
        this.description = description;
        this.ageNanos = TimeUnit.SECONDS.toNanos(ageSeconds);
    }

    public synchronized void observe(double value) {
        long now = System.nanoTime();
        count++;
        sum += value;
        window.addLast(new long[]{now, Double.doubleToLongBits(value)});
        if (window.size() > MAX_SAMPLES) {
            window.removeFirst();
        }
        prune(now);
    }

    /**
     * Runs the task and observes its duration in seconds (also when it throws).
     */
    public void time(Runnable task) {
        long start = System.nanoTime();
        try {
            task.run();
        } finally {
            observe((System.nanoTime() - start) / 1e9);
        }
    }

    /**
     * The summary as a metric of type SUMMARY; its value is the sum of all observations.
     * Quantiles are NaN when nothing was observed within the window.
     */
    public synchronized Metric getMetric() {
        prune(System.nanoTime());
        double[] values = window.stream().mapToDouble(s -> Double.longBitsToDouble(s[1])).toArray();
        Map<Double, Double> result = new LinkedHashMap<>();
        for (double q : quantiles) {
            result.put(q, values.length == 0 ? Double.NaN
                    : Quantiles.scale(SCALE).index((int) Math.round(q * SCALE)).compute(values));
        }
        return Metric.builder()
                .name(name)
                .description(description)
                .type(Metric.MetricType.SUMMARY)
                .labels(new HashMap<>(labels))
                .value(sum)
                .count(count)
                .sum(sum)
                .quantiles(result)
                .build();
    }

    private void prune(long now) {
        while (!window.isEmpty() && now - window.peekFirst()[0] > ageNanos) {
            window.removeFirst();
        }
    }
}
