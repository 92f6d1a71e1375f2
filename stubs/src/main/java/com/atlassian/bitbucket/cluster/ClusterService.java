// Host stand-in: bitbucket's cluster service.
package com.atlassian.bitbucket.cluster;

public interface ClusterService {
    ClusterInformation getInformation();
}
