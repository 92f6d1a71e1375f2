// Host stand-in: a listener for jira's cluster messages.
package com.atlassian.jira.cluster;

public interface ClusterMessageConsumer {
    void receive(String channel, String message, String senderId);
}
