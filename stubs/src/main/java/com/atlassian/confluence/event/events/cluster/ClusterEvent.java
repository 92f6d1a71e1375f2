// Host stand-in: marks a confluence event that is sent to the other nodes of the cluster.
package com.atlassian.confluence.event.events.cluster;

public interface ClusterEvent {
}
