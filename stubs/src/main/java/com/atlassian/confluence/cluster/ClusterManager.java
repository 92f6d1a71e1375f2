// Host stand-in: confluence's cluster manager, the members the add-on calls.
package com.atlassian.confluence.cluster;

import java.util.Collection;

public interface ClusterManager {
    boolean isClustered();

    /** Null when this node has no cluster information. */
    ClusterNodeInformation getThisNodeInformation();

    Collection<ClusterNodeInformation> getAllNodesInformation();
}
