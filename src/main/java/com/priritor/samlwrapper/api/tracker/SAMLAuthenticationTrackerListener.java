package com.priritor.samlwrapper.api.tracker;

/**
 * Told when a tracker changes.
 */
public interface SAMLAuthenticationTrackerListener {

    /**
     * SimpleSAMLAuthenticationTracker calls this on the thread that made the change.
     */
    void trackerChanged(SAMLAuthenticationTracker tracker);
}
