/*
 * Receives heartbeats from other Confluence nodes through the event publisher. It registers itself
 * on construction, unwraps each ClusterEventWrapper, and stores the id and timestamp of any
 * HeartbeatEvent in the inherited local map. destroy unregisters it so no events reach the bean
 * after disposal.
 */
package de.priritor.usersync.heartbeat;

import com.atlassian.confluence.event.events.cluster.ClusterEventWrapper;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

@ConfluenceComponent
public class ConfluenceHeartbeatReceiver extends LocalHeartbeatReceiver implements DisposableBean {
	private static final Logger logger = LoggerFactory.getLogger(ConfluenceHeartbeatReceiver.class);
	private final EventPublisher eventPublisher;

	public ConfluenceHeartbeatReceiver(@ConfluenceImport EventPublisher eventPublisher) {
		this.eventPublisher = eventPublisher;
		eventPublisher.register(this);
	}

	@EventListener
	public void handleRemoteEvent(@Nonnull ClusterEventWrapper clusterEventWrapper) {
		try {
			// getEvent is looked up and called by reflection for every event; if the lookup or
			// call fails, a warning is logged and the event is ignored instead of being thrown to
			// the publisher.
			Method getEventMethod = ClusterEventWrapper.class.getMethod("getEvent");
			Object event = getEventMethod.invoke(clusterEventWrapper);
			// Other wrapped cluster events are ignored, and a malformed message yields null from
			// splitMessage and is dropped as well.
			if (event instanceof ConfluenceHeartbeatSender.HeartbeatEvent) {
				ConfluenceHeartbeatSender.HeartbeatEvent heartbeatEvent = (ConfluenceHeartbeatSender.HeartbeatEvent) event;
				IdAndTimestamp idAndTimestamp = splitMessage(heartbeatEvent.getMessage());
				if (idAndTimestamp != null) {
					addHeartbeat(idAndTimestamp.getId(), idAndTimestamp.getTimestamp());
				}
			}
		} catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
			logger.warn("Failed to get event from ClusterEventWrapper", e);
		}
	}

	@Override
	public void destroy() throws Exception {
		eventPublisher.unregister(this);
	}
}
