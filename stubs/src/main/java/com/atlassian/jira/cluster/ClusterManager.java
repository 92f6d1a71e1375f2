// Host stand-in: jira's cluster manager, the members the add-on calls.
package com.atlassian.jira.cluster;

import java.util.Collection;
import java.util.Set;

public interface ClusterManager {
    boolean isClustered();

    String getNodeId();

    Set<Node> getAllNodes();

    Collection<Node> findLiveNodes();
}
