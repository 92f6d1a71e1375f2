/*
 * Stamps a heartbeat with the current time, stores it in the injected receiver and returns that
 * time; platform subclasses then forward the same value to other nodes. createMessage builds the
 * "id:timestamp" text that LocalHeartbeatReceiver.splitMessage parses back.
 */
package de.priritor.usersync.heartbeat;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;

import de.priritor.usersync.api.SyncStatus;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BambooComponent
@FecruComponent
public class LocalHeartbeatSender implements HeartbeatSender {
	private static final Logger logger = LoggerFactory.getLogger(LocalHeartbeatSender.class);
	private final HeartbeatReceiver heartbeatReceiver;

	@Inject
	public LocalHeartbeatSender(HeartbeatReceiver heartbeatReceiver) {
		this.heartbeatReceiver = heartbeatReceiver;
	}

	@Nonnull
	public static String createMessage(int syncStatusId, long timestamp) {
		// Id 7 with timestamp 1234 gives "7:1234".
		return syncStatusId + ":" + timestamp;
	}

	@Override
	public long sendHeartbeat(@Nonnull SyncStatus syncStatus) {
		final long timestamp = System.currentTimeMillis();
		logger.trace("Sending Heartbeat: DUCK! {}:{}", syncStatus.getId(), timestamp);
		heartbeatReceiver.addHeartbeat(syncStatus.getId(), timestamp);
		return timestamp;
	}
}
