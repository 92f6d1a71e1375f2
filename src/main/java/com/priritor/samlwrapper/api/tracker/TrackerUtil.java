package com.priritor.samlwrapper.api.tracker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.slf4j.Logger;

/**
 * Static helpers only; the private constructor below keeps the class from being instantiated.
 */
public final class TrackerUtil {

    private TrackerUtil() {
    }

    /**
     * Logs the message pattern with its arguments to the logger at the tracker level (WARNING is warn).
     */
    public static void log(String message, SAMLAuthenticationTracker.Level level, Logger logger, Object... args) {
        // Without a logger or a level there is nowhere to write, so the call does nothing instead
        // of throwing.
        if (logger == null || level == null) {
            return;
        }
        switch (level) {
            case DEBUG:
                logger.debug(message, args);
                break;
            case INFO:
                logger.info(message, args);
                break;
            case WARNING:
                logger.warn(message, args);
                break;
            // Every level other than DEBUG, INFO and WARNING, ERROR included, is logged as error.
            default:
                logger.error(message, args);
        }
    }

    /**
     * Formats milliseconds since the epoch as yyyy-MM-dd'T'HH:mm:ss.SSSZ in UTC.
     */
    public static String toUTCString(long timestamp) {
        // A new formatter on every call, because SimpleDateFormat instances are not thread-safe; Z
        // prints the offset, so 0 gives 1970-01-01T00:00:00.000+0000.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(new Date(timestamp));
    }
}
