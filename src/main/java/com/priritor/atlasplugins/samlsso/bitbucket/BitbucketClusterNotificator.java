/*
 * Carries this app's cluster messages over the git server's topic service. The constructor gets a
 * String topic and subscribes this object to it. send publishes to that topic, and onMessage
 * passes messages from other nodes to the listeners kept by AbstractClusterNotificator. The
 * subscription id saved at construction is what destroy uses to unsubscribe when Spring disposes
 * of the bean.
 */
package com.priritor.atlasplugins.samlsso.bitbucket;

import com.atlassian.bitbucket.topic.MessageEvent;
import com.atlassian.bitbucket.topic.Topic;
import com.atlassian.bitbucket.topic.TopicListener;
import com.atlassian.bitbucket.topic.TopicService;
import com.atlassian.bitbucket.topic.TopicSettings;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;
import com.priritor.atlasplugins.samlsso.cluster.AbstractClusterNotificator;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Sends the messages of this app to the other git server nodes over a topic; only messages of
 * other nodes reach the listeners.
 */
@BitbucketComponent
public class BitbucketClusterNotificator extends AbstractClusterNotificator implements TopicListener<String>, DisposableBean {

    private static final Logger logger = LoggerFactory.getLogger(BitbucketClusterNotificator.class);
    /**
     * Each node builds the topic from this one fixed name, which is how the nodes end up sharing a
     * topic.
     */
    private static final String TOPIC = "com.priritor.atlasplugins.samlsso.cluster";

    private final Topic<String> topic;
    private final String subscriptionId;

    @Autowired
    public BitbucketClusterNotificator(@BitbucketImport TopicService topicService) {
        this.topic = topicService.getTopic(TOPIC, TopicSettings.builder(String.class).build());
        // Subscribing happens in the constructor, so a message can arrive before any listener has
        // registered; such a message reaches no listener.
        this.subscriptionId = topic.subscribe(this);
    }

    @Override
    public void send(String message) {
        topic.publish(message);
    }

    @Override
    public void onMessage(@Nonnull MessageEvent<String> messageEvent) {
        // this node's own messages are already applied here
        if (messageEvent.getSource().isLocal()) {
            return;
        }
        logger.debug("Received cluster message {}", messageEvent.getMessage());
        // The listeners get the message text exactly as it was published on the other node.
        notifiyListeners(messageEvent.getMessage());
    }

    @Override
    public void destroy() {
        // Removes this bean's subscription so the topic service stops delivering to it after
        // disposal.
        topic.unsubscribe(subscriptionId);
    }
}
