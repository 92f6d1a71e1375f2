// Host stand-in: the plugin system's OSGi container, which tracks the services that plugins offer.
package com.atlassian.plugin.osgi.container;

import org.osgi.util.tracker.ServiceTracker;

public interface OsgiContainerManager {
    ServiceTracker<?, ?> getServiceTracker(String interfaceClassName);
}
