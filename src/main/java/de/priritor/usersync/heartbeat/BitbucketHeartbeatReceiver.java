/*
 * Listens on the cluster-wide heartbeat topic in Bitbucket and records heartbeats from other nodes
 * in the inherited local store. The subscription is made in the constructor and ended in destroy
 * with the id the topic returned.
 */
package de.priritor.usersync.heartbeat;

import com.atlassian.bitbucket.topic.MessageEvent;
import com.atlassian.bitbucket.topic.Topic;
import com.atlassian.bitbucket.topic.TopicListener;
import com.atlassian.bitbucket.topic.TopicService;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.springframework.beans.factory.DisposableBean;

@BitbucketComponent
public class BitbucketHeartbeatReceiver extends LocalHeartbeatReceiver implements TopicListener<String>, DisposableBean {

	private final Topic<String> topic;
	private final String topicSubscriptionId;

	@Inject
	public BitbucketHeartbeatReceiver(@BitbucketImport TopicService topicService) {
		// Uses the same name and settings as BitbucketHeartbeatSender so both refer to one topic.
		this.topic = topicService.getTopic(HeartbeatSender.TOPIC, BitbucketHeartbeatSender.TOPIC_SETTINGS);
		this.topicSubscriptionId= topic.subscribe(this);
	}

	@Override
	public void onMessage(@Nonnull MessageEvent<String> mes) {
		// A node's own sends are already recorded through its sender's injected receiver before
		// publishing, so local messages are skipped.
		if (mes.getSource().isLocal()) {
			return;
		}

		String message = mes.getMessage();
		IdAndTimestamp idAndTimestamp = splitMessage(message);
		// splitMessage returns null for malformed text, and such messages are dropped.
		if (idAndTimestamp != null) {
			addHeartbeat(idAndTimestamp.getId(), idAndTimestamp.getTimestamp());
		}
	}

	@Override
	public void destroy() throws Exception {
		topic.unsubscribe(topicSubscriptionId);
	}
}
