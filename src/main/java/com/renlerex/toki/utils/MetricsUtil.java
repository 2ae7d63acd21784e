package com.renlerex.toki.utils;

import java.util.HashMap;

/**
 * Remembers when a named metric was last started, for as long as the app runs.
 */
public class MetricsUtil {

    static final HashMap<String, Long> _startTimes = new HashMap<String, Long>();

    public static void startMeasuringMetric(String name) {
        _startTimes.put(name, System.currentTimeMillis());
    }

    /**
     * The time in milliseconds at which the metric was last started, 0 when it never was.
     */
    public static long measureMilliseconds(String name) {
        Long start = _startTimes.get(name);
        return start == null ? 0 : start;
    }
}
