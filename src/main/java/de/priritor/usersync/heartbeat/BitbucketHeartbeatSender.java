/*
 * Extends the local sender so each heartbeat is first recorded by the injected receiver and then
 * published on the shared Bitbucket topic as "id:timestamp" text for other nodes.
 */
package de.priritor.usersync.heartbeat;

import com.atlassian.bitbucket.topic.Topic;
import com.atlassian.bitbucket.topic.TopicService;
import com.atlassian.bitbucket.topic.TopicSettings;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;

import de.priritor.usersync.api.SyncStatus;

import javax.annotation.Nonnull;
import javax.inject.Inject;

@BitbucketComponent
public class BitbucketHeartbeatSender extends LocalHeartbeatSender {

	private final Topic<String> topic;

	/**
	 * The topic may collapse identical pending messages; each message carries its timestamp, so
	 * only exact repeats qualify.
	 */
	public static final TopicSettings<String> TOPIC_SETTINGS = TopicSettings.builder(String.class).dedupePendingMessages(true).build();

	@Inject
	public BitbucketHeartbeatSender(HeartbeatReceiver heartbeatReceiver, @BitbucketImport TopicService topicService) {
		super(heartbeatReceiver);
		this.topic = topicService.getTopic(TOPIC, TOPIC_SETTINGS);
	}

	@Override
	public long sendHeartbeat(@Nonnull SyncStatus syncStatus) {
		// The message reuses the locally stored timestamp so every node keeps the same value.
		long timestamp = super.sendHeartbeat(syncStatus);
		String message = createMessage(syncStatus.getId(), timestamp);
		topic.publish(message);
		return timestamp;
	}

}
