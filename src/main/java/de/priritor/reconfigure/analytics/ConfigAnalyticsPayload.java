/*
 * Carries the analytics data of one configuration together with the consent level, whether
 * collection is allowed, and two instance fingerprints, in final fields set once. The class stores
 * canCollectAnalytics independently of consentLevel and does not derive one from the other. The
 * data map is kept as given, so the getter returns that same map.
 */
package de.priritor.reconfigure.analytics;

import java.util.Map;

/**
 * The analytics data of a configuration, with the consent level it was collected for and the fingerprints of the
 * instance, as the frontend shows and sends it.
 */
public class ConfigAnalyticsPayload {
    /**
     * Stored as given; this class does not check its range.
     */
    private final int consentLevel;
    /**
     * Not computed from consentLevel here; the caller supplies both values.
     */
    private final boolean canCollectAnalytics;
    private final String instanceFingerprint;
    private final String appInstanceFingerprint;
    private final String pluginFamily;
    /**
     * Keys map to values of any type. The map is not copied, so changes made by the caller after
     * construction show through getData.
     */
    private final Map<String, Object> data;

    public ConfigAnalyticsPayload(final int consentLevel, final boolean canCollectAnalytics,
                                  final String instanceFingerprint, final String appInstanceFingerprint,
                                  final String pluginFamily, final Map<String, Object> data) {
        this.consentLevel = consentLevel;
        this.canCollectAnalytics = canCollectAnalytics;
        this.instanceFingerprint = instanceFingerprint;
        this.appInstanceFingerprint = appInstanceFingerprint;
        this.pluginFamily = pluginFamily;
        this.data = data;
    }

    public int getConsentLevel() {
        return consentLevel;
    }

    public boolean isCanCollectAnalytics() {
        return canCollectAnalytics;
    }

    public String getInstanceFingerprint() {
        return instanceFingerprint;
    }

    public String getAppInstanceFingerprint() {
        return appInstanceFingerprint;
    }

    public String getPluginFamily() {
        return pluginFamily;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
