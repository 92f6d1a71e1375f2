/*
 * Relays the messages of AbstractClusterNotificator between issue tracker nodes over the
 * SAMLSSO.CONFIG channel. send pushes a message to the other nodes. receive hands a message from
 * another node to the local listeners through notifiyListeners.
 */
package com.priritor.atlasplugins.samlsso.jira;

import com.atlassian.jira.cluster.ClusterMessageConsumer;
import com.atlassian.jira.cluster.ClusterMessagingService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.priritor.atlasplugins.samlsso.cluster.AbstractClusterNotificator;

import java.util.Objects;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * Sends the messages of this app to the other issue tracker nodes over a channel of the cluster
 * messaging service.
 */
@JiraComponent
public class JiraClusterNotificator extends AbstractClusterNotificator implements ClusterMessageConsumer, DisposableBean {

    private static final Logger logger = LoggerFactory.getLogger(JiraClusterNotificator.class);
    private static final String CHANNEL = "SAMLSSO.CONFIG";

    private final ClusterMessagingService clusterMessagingService;

    /**
     * The messaging service comes from ComponentAccessor instead of injection, and requireNonNull
     * makes construction fail when the service is unavailable. The listener is registered here and
     * removed in destroy, so the two calls must stay paired or a discarded instance keeps
     * receiving messages.
     */
    public JiraClusterNotificator() {
        this.clusterMessagingService = Objects.requireNonNull(ComponentAccessor.getComponent(ClusterMessagingService.class));
        clusterMessagingService.registerListener(CHANNEL, this);
    }

    @Override
    public void send(String message) {
        clusterMessagingService.sendRemote(CHANNEL, message);
    }

    @Override
    public void receive(@Nonnull String channel, @Nonnull String message, @Nonnull String senderId) {
        // Messages on any other channel are ignored.
        if (CHANNEL.equals(channel)) {
            logger.debug("Received cluster message {} from {}", message, senderId);
            notifiyListeners(message);
        }
    }

    @Override
    public void destroy() {
        clusterMessagingService.unregisterListener(this);
    }
}
