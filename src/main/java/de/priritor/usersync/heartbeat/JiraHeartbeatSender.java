/*
 * Records each heartbeat locally through the parent, then sends the "id:timestamp" text over
 * ClusterMessagingService on the heartbeat channel, where JiraHeartbeatReceiver picks it up.
 */
package de.priritor.usersync.heartbeat;

import com.atlassian.jira.cluster.ClusterMessagingService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;

import de.priritor.usersync.api.SyncStatus;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.inject.Inject;

@JiraComponent
public class JiraHeartbeatSender extends LocalHeartbeatSender {

	private final ClusterMessagingService clusterMessagingService;

	@Inject
	public JiraHeartbeatSender(HeartbeatReceiver heartbeatReceiver) {
		super(heartbeatReceiver);
		// Fetched from ComponentAccessor; a null result makes construction fail with a
		// NullPointerException.
		this.clusterMessagingService = Objects.requireNonNull(ComponentAccessor.getComponent(ClusterMessagingService.class));
	}

	@Override
	public long sendHeartbeat(@Nonnull SyncStatus syncStatus) {
		long timestamp = super.sendHeartbeat(syncStatus);
		String message = createMessage(syncStatus.getId(), timestamp);
		clusterMessagingService.sendRemote(TOPIC, message);
		return timestamp;
	}
}
