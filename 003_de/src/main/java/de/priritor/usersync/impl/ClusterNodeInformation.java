/*
 * Reports this node's id and all node ids, with a not-clustered marker.
 */
package de.priritor.usersync.impl;

import java.util.Set;

public interface ClusterNodeInformation {

    public static final String NOT_CLUSTERED = "NOT_CLUSTERED";

    String getNodeId();

    Set<String> getAllNodeIds();
}
