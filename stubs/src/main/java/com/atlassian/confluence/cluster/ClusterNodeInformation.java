// Host stand-in: a node of a confluence cluster.
package com.atlassian.confluence.cluster;

public interface ClusterNodeInformation {
    String getAnonymizedNodeIdentifier();
}
