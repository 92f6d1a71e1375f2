package com.priritor.atlasplugins.samlsso.oidcandoauth;

/**
 * The tracker id read from the state parameter of an OIDC/OAuth2 answer, and whether the answer
 * is for a re-authentication.
 */
public class ExtractedTrackerIdResult {

    private final String trackerId;
    private final boolean reauthentication;

    /**
     * A tracker id given alone never marks a re-authentication; only the two-argument form can set
     * the flag.
     */
    public ExtractedTrackerIdResult(String trackerId) {
        this(trackerId, false);
    }

    public ExtractedTrackerIdResult(String trackerId, boolean reauthentication) {
        this.trackerId = trackerId;
        this.reauthentication = reauthentication;
    }

    public String getTrackerId() {
        return trackerId;
    }

    public boolean isReauthentication() {
        return reauthentication;
    }
}
