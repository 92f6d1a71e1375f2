/*
 * Builds a SyncFunctionImpl for a given connector and sync status, passing along the user adapter
 * and event sender received through constructor injection. The factory is exposed under the bean
 * name syncFunctionFactory; each create call returns a new function object, while the two injected
 * collaborators are shared by all of them.
 */
package de.priritor.usersync.impl;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.usersync.api.LinchpinEventSender;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncFunctionFactory;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;

import javax.inject.Inject;
import javax.inject.Named;

@Named("syncFunctionFactory")
public class SyncFunctionFactoryImpl implements SyncFunctionFactory {

    private final AtlasUserAdapter atlasUserAdapter;
    private final LinchpinEventSender linchpinEventSender;

    @Inject
    public SyncFunctionFactoryImpl(AtlasUserAdapter atlasUserAdapter, LinchpinEventSender linchpinEventSender) {
        this.atlasUserAdapter = atlasUserAdapter;
        this.linchpinEventSender = linchpinEventSender;
    }

    @Override
    public SyncFunction create(Connector<? extends ConnectorConfiguration> connector, SyncStatus syncStatus) {
        return new SyncFunctionImpl(connector, atlasUserAdapter, syncStatus, this.linchpinEventSender);
    }
}
