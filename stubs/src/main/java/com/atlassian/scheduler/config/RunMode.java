// Host stand-in: whether a job runs on one node of the cluster or on this node.
package com.atlassian.scheduler.config;

public enum RunMode {
    RUN_ONCE_PER_CLUSTER, RUN_LOCALLY
}
