/*
 * A static, process-wide store. Its map is private and only ever written with put, so values stay
 * for the life of the process.
 */
package com.ctrip.ubt.mobile.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the last value of each delta metric.
 */
public class DeltaMetricModel {
    private static final Map<String, Double> lastValues = new ConcurrentHashMap<>();

    /**
     * Stores value as the metric's last value and returns value minus the previous one. With no
     * previous value the baseline is 0, so the value itself is returned.
     */
    public static double initOrUpdateDeltaMetric(String metricName, double value) {
        // put returns the old value atomically, so two threads updating the same metric each get a
        // delta against a different previous value. For example, 10 and then 15 return 10 and then
        // 5.
        Double previous = lastValues.put(metricName, value);
        return (previous == null) ? value : value - previous;
    }
}
