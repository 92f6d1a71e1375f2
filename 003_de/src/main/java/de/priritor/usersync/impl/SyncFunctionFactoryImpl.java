/*
 * Builds a new SyncFunction for a sync run, pairing the given connector and status with the one
 * injected AtlasUserAdapter, so every function from this factory shares that adapter.
 */
package de.priritor.usersync.impl;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncFunctionFactory;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.spi.Connector;

import javax.inject.Inject;
import javax.inject.Named;

@Named("syncFunctionFactory")
public class SyncFunctionFactoryImpl implements SyncFunctionFactory {
	private final AtlasUserAdapter atlasUserAdapter;

	@Inject
	public SyncFunctionFactoryImpl(AtlasUserAdapter atlasUserAdapter) {
		this.atlasUserAdapter = atlasUserAdapter;
	}

	@Override
	public SyncFunction create(Connector connector, SyncStatus syncStatus) {
		return new SyncFunctionImpl(connector, atlasUserAdapter, syncStatus);
	}

}
