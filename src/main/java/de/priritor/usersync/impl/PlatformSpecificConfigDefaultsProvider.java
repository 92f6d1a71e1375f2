/*
 * Hook that lets each host product adjust a connector configuration's defaults in place.
 */
package de.priritor.usersync.impl;

import de.priritor.usersync.spi.ConnectorConfiguration;

public interface PlatformSpecificConfigDefaultsProvider {

    void applyDefaults(ConnectorConfiguration config);
}
