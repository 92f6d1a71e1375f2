package com.priritor.atlasplugins.samlsso.configuration;

import java.util.Map;

/**
 * Collects the analytics data of the single sign-on configuration for a consent level.
 */
public interface AnalyticsProvider {

    /**
     * consentLevel is a plain int; this interface sets no range or meaning for its values.
     */
    Map<String, Object> createAnalyticsData(int consentLevel);
}
