package de.priritor.usersync.heartbeat;

import de.priritor.usersync.api.SyncStatus;

import javax.annotation.Nonnull;

/**
 * Reports that a sync is still running, both locally and, in cluster variants, to the other nodes.
 */
public interface HeartbeatSender {
	/**
	 * Topic Name where the Synchronization is sent or received.
	 */
	String TOPIC = "usersync.heartbeat";

	/**
	 * Send a Heartbeat that a sync with a certain id is still running. Also puts the value into the {@link HeartbeatReceiver}.
	 * @param syncStatus
	 *            {@link SyncStatus}
	 * @return Timestamp used for the heartbeat.
	 */
	long sendHeartbeat(@Nonnull SyncStatus syncStatus);
}
