/*
 * Extends the local sender so each heartbeat is recorded locally and then published through the
 * Confluence event publisher as a HeartbeatEvent. That event is a ClusterEvent carrying the
 * "id:timestamp" text, which ConfluenceHeartbeatReceiver reads on other nodes.
 */
package de.priritor.usersync.heartbeat;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.event.events.cluster.ClusterEvent;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;

import de.priritor.usersync.api.SyncStatus;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

@ConfluenceComponent
public class ConfluenceHeartbeatSender extends LocalHeartbeatSender {

	private final EventPublisher eventPublisher;

	@Inject
	public ConfluenceHeartbeatSender(HeartbeatReceiver heartbeatReceiver, @ConfluenceImport EventPublisher eventPublisher) {
		super(heartbeatReceiver);
		this.eventPublisher = eventPublisher;
	}

	@Override
	public long sendHeartbeat(@Nonnull SyncStatus syncStatus) {
		long timestamp = super.sendHeartbeat(syncStatus);
		String message = createMessage(syncStatus.getId(), timestamp);
		// The sender is the event source, and the message reuses the timestamp already stored
		// locally.
		eventPublisher.publish(new HeartbeatEvent(this, message));
		return timestamp;
	}

	/**
	 * Heartbeat Event used to send message from one sync execution to another.
	 */
	public static class HeartbeatEvent extends ConfluenceEvent implements ClusterEvent {

		/**
		 * Text in the form built by createMessage; for example, id 7 and timestamp 1234 give
		 * "7:1234".
		 */
		private final String message;

		public HeartbeatEvent(@Nonnull Object source, @Nonnull String message) {
			super(source);
			this.message = message;
		}

		public String getMessage() {
			return message;
		}

		@Override
		public boolean equals(@Nullable Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			// Two events are equal only if the parent's equality holds and the messages match;
			// hashCode combines the parent's hash with the message to stay consistent with that.
			if (!super.equals(o)) {
				return false;
			}
			HeartbeatEvent that = (HeartbeatEvent) o;
			return Objects.equals(getMessage(), that.getMessage());
		}

		@Override
		public int hashCode() {
			return Objects.hash(super.hashCode(), getMessage());
		}
	}
}
