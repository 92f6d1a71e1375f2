/*
 * Holds the state of one sync run: the connector, the user adapter, the run's SyncStatus, an event
 * sender and a timestamp fixed at construction. buildIndex asks the adapter for an index over the
 * configured directory and find-by attribute. Each later accept call hands one user's data to the
 * connector together with that index and the timestamp, then adds the outcome to the status.
 */
package de.priritor.usersync.impl;

import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.AttributeNotSearchableException;
import de.priritor.atlasuser.api.exception.AttributeNotUniqueException;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.impl.AttributeIndex;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.retransform.api.TransformationFailedException;
import de.priritor.usersync.api.LinchpinEventSender;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncUserResult;
import de.priritor.usersync.api.exception.UserFindFailedException;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;

import java.time.Duration;
import java.time.Instant;

import javax.annotation.Nonnull;

public class SyncFunctionImpl implements SyncFunction {

	private final Connector connector;
	private final AtlasUserAdapter atlasUserAdapter;
	private final SyncStatus syncStatus;
	private final LinchpinEventSender linchpinEventSender;
	/**
	 * Stays null until buildIndex() runs; accept() then passes null to the connector.
	 */
	private AttributeIndex attributeIndex = null;
	private final long timestamp;

	public SyncFunctionImpl(Connector connector, AtlasUserAdapter atlasUserAdapter, SyncStatus syncStatus, LinchpinEventSender linchpinEventSender) {
		this.connector = connector;
		this.atlasUserAdapter = atlasUserAdapter;
		this.syncStatus = syncStatus;
		this.linchpinEventSender = linchpinEventSender;
		// Captured once, so every user synced through this instance carries the same run time.
		this.timestamp = System.currentTimeMillis();
	}

	/**
	 * Syncs one user of the connector's data into the directory and records the result in the run's
	 * status; a user that cannot be transformed or looked up is recorded as failed.
	 */
	@Override
	public void accept(@Nonnull MapStructuredData data) {
		SyncUserResult result;
		try {
			result = connector.syncUser(data, null, attributeIndex, null, getTimestamp());
		} catch (TransformationFailedException | UserFindFailedException e) {
			result = SyncUserResult.create(null, null, e.getMessage());
		}
		syncStatus.add(result);
	}

	@Override
	public AtlasUserAdapter getAtlasUserAdapter() {
		return atlasUserAdapter;
	}
	
	@Override
	public void buildIndex() throws AtlasUserOperationFailedException, AttributeNotSearchableException, AttributeNotUniqueException {
		// The wall-clock time of the build is reported as a status message; a start and end 2.5
		// seconds apart give "Building index took 2500 milliseconds."
		Instant startTime = Instant.now();
		ConnectorConfiguration configuration = connector.getConfiguration();

		// Replaces any index built by an earlier call.
		this.attributeIndex = atlasUserAdapter.buildIndex(configuration.getDirectoryId(), configuration.getFindByAttributeName(), syncStatus);
		
		Instant endTime = Instant.now();
		long duration = Duration.between(startTime, endTime).toMillis();
		
		syncStatus.addMessage("Building index took " + duration + " milliseconds.");
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public LinchpinEventSender getLinchpinEventSender() {
		return linchpinEventSender;
	}
	
}
