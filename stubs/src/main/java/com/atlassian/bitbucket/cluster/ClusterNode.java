// Host stand-in: a node of a bitbucket cluster.
package com.atlassian.bitbucket.cluster;

public interface ClusterNode {
    String getId();

    boolean isLocal();
}
