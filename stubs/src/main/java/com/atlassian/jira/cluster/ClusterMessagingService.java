// Host stand-in: jira's messages between the nodes of a cluster, by channel.
package com.atlassian.jira.cluster;

public interface ClusterMessagingService {
    void registerListener(String channel, ClusterMessageConsumer consumer);

    void unregisterListener(ClusterMessageConsumer consumer);

    /** Sends the message to the listeners of the channel on the other nodes. */
    void sendRemote(String channel, String message);
}
