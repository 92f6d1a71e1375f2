// Host stand-in: the host's analytics settings, an optional OSGi service.
package com.atlassian.analytics.api.services;

public interface AnalyticsConfigService {
    boolean canCollectAnalytics();
}
