/*
 * Receives heartbeats from other Jira nodes through ClusterMessagingService. The constructor
 * registers for the heartbeat channel, receive parses each message into the inherited local map,
 * and destroy unregisters the listener.
 */
package de.priritor.usersync.heartbeat;

import com.atlassian.jira.cluster.ClusterMessageConsumer;
import com.atlassian.jira.cluster.ClusterMessagingService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

@JiraComponent
public class JiraHeartbeatReceiver extends LocalHeartbeatReceiver implements ClusterMessageConsumer, DisposableBean {
	private static final Logger logger = LoggerFactory.getLogger(JiraHeartbeatReceiver.class);
	private final ClusterMessagingService clusterMessagingService;

	@Inject
	public JiraHeartbeatReceiver() {
		// The service is fetched from ComponentAccessor rather than injected; if it is missing,
		// requireNonNull throws and the bean is not created.
		this.clusterMessagingService = Objects.requireNonNull(ComponentAccessor.getComponent(ClusterMessagingService.class));
		clusterMessagingService.registerListener(HeartbeatSender.TOPIC, this);
	}

	@Override
	public void receive(@Nonnull String channel, @Nonnull String message, @Nonnull String senderId) {
		// Messages on any other channel are ignored, and malformed text yields null and is
		// dropped.
		if (channel.equals(HeartbeatSender.TOPIC)) {
			IdAndTimestamp idAndTimestamp = splitMessage(message);
			if (idAndTimestamp != null) {
				addHeartbeat(idAndTimestamp.getId(), idAndTimestamp.getTimestamp());
			}
		}
	}

	@Override
	public void destroy() throws Exception {
		logger.debug("Unregistering from ClusterMessagingService");
 		clusterMessagingService.unregisterListener(this);
	}
}
