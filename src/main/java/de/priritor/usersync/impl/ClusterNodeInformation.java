package de.priritor.usersync.impl;

import java.util.Set;

/**
 * Abstracts the Cluster-Node information.
 */
@SuppressWarnings("unused")
public interface ClusterNodeInformation {
    /**
     * Returned as the node id when not running in a cluster.
     */
    String NOT_CLUSTERED = "NOT_CLUSTERED";

    /**
     * @return the Cluster-NodeId or NOT_CLUSTERED
     */
    String getNodeId();

    /**
     * @return All Node-Ids
     */
    Set<String> getAllNodeIds();

    /**
     * @return Node-Ids of active nodes
     */
    Set<String> getActiveNodeIds();
}
