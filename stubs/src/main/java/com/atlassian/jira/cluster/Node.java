// Host stand-in: a node of a jira cluster.
package com.atlassian.jira.cluster;

public interface Node {
    String getNodeId();
}
