/*
 * Creates a SyncFunction for a connector, bound to the given sync status.
 */
package de.priritor.usersync.api;

import de.priritor.usersync.spi.Connector;

public interface SyncFunctionFactory {

    SyncFunction create(Connector connector, SyncStatus syncStatus);

}
