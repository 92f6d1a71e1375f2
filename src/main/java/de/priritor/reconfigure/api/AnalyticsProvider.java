package de.priritor.reconfigure.api;

import de.priritor.reconfigure.analytics.ConfigAnalyticsPayload;

import java.util.Optional;

/**
 * Gives the anonymous fingerprints of this instance and the analytics payload of the configuration.
 */
public interface AnalyticsProvider {

    /** @return a fingerprint of the host instance that does not reveal its server id */
    String getInstanceFingerprint();

    /** @return a fingerprint of this plugin on the host instance */
    String getAppInstanceFingerprint();

    /**
     * @param previewConsentLevel the consent level to show the payload for, or null for the stored consent level
     * @return the payload, or empty if the consent level does not allow analytics
     * @throws ConfigurationLoadFailedException if the consent level or the data cannot be read
     */
    Optional<ConfigAnalyticsPayload> getAnalyticsPayload(Integer previewConsentLevel) throws ConfigurationLoadFailedException;
}
