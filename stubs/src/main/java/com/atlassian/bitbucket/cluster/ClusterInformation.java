// Host stand-in: the state of a bitbucket cluster.
package com.atlassian.bitbucket.cluster;

import java.util.Set;

public interface ClusterInformation {
    boolean isRunning();

    ClusterNode getLocalNode();

    Set<ClusterNode> getNodes();
}
