package com.priritor.samlwrapper.api.tracker;

public interface MessageWithTimestamp {

    String getMessage();

    /**
     * Milliseconds since the epoch.
     */
    long getTimestamp();

    SAMLAuthenticationTracker.Level getLevel();

    /**
     * The timestamp as yyyy-MM-dd'T'HH:mm:ss.SSSZ in UTC.
     */
    String getUTCString();
}
