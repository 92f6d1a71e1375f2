// Example host: confluence's cluster manager for a host that runs on one node (not clustered), and its shared home.
package examplehost;

import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.cluster.ClusterNodeInformation;
import com.atlassian.confluence.setup.BootstrapManager;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

public class HostConfluenceCluster implements ClusterManager, BootstrapManager {
    private final File sharedHome;

    public HostConfluenceCluster(File sharedHome) {
        this.sharedHome = sharedHome;
    }

    @Override
    public boolean isClustered() {
        return false;
    }

    @Override
    public ClusterNodeInformation getThisNodeInformation() {
        return null;
    }

    @Override
    public Collection<ClusterNodeInformation> getAllNodesInformation() {
        return Collections.emptyList();
    }

    @Override
    public File getSharedHome() {
        return sharedHome;
    }
}
