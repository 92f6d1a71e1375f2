package de.priritor.usersync.api;

import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;

/**
 * <p>SyncFunctionFactory interface.</p>
 *
 */
public interface SyncFunctionFactory {

    /**
     * <p>create.</p>
     *
     * @param connector a {@link Connector} object.
     * @param syncStatus a {@link SyncStatus} object.
     * @return a {@link SyncFunction} object.
     */
    SyncFunction create(Connector<? extends ConnectorConfiguration> connector, SyncStatus syncStatus);
}
