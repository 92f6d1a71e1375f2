package com.priritor.samlwrapper.osj;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Marks points of a request in the log at trace level, with the thread and the milliseconds since
 * the thread's previous mark, for timing runs.
 */
public final class PerformanceTestHelper {

    private static final Logger logger = LoggerFactory.getLogger(PerformanceTestHelper.class);
    private static final ThreadLocal<Long> lastMark = new ThreadLocal<>();

    private PerformanceTestHelper() {
    }

    public static void log(String point) {
        // Skipping when trace is off leaves the thread's mark as it was, so the first mark after
        // trace is switched on may count from an old value.
        if (!logger.isTraceEnabled()) {
            return;
        }
        long now = System.currentTimeMillis();
        // The first mark on a thread has no previous one and shows +0 ms. Pooled threads keep
        // their mark from one request to the next.
        Long last = lastMark.get();
        lastMark.set(now);
        logger.trace("{} {} (+{} ms)", Thread.currentThread().getName(), point, last == null ? 0 : now - last);
    }
}
