package com.priritor.samlwrapper.api;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the steps of a login at debug level, with the tracker id where there is one, so that one
 * attempt can be followed through the log.
 */
public final class ProgressLogger {

    private static final Logger logger = LoggerFactory.getLogger(ProgressLogger.class);

    private ProgressLogger() {
    }

    public static void log(String step) {
        // The placeholder keeps braces in the step from being read as a format pattern.
        logger.debug("{}", step);
    }

    public static void log(String step, SAMLAuthenticationTracker tracker) {
        // A null tracker logs as "[null]".
        log(step, tracker == null ? null : tracker.getTrackerId());
    }

    public static void log(String step, String trackerId) {
        logger.debug("[{}] {}", trackerId, step);
    }
}
