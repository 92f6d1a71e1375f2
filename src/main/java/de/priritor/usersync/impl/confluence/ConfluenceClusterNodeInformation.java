/*
 * Reports this Confluence node's identity, the set of cluster node ids and the shared home
 * directory, taken from Confluence's ClusterManager and BootstrapManager. The node name and shared
 * home are read once in the constructor and kept. The node sets are queried from the cluster
 * manager on each call. All ids are anonymized node identifiers, so getNodeId and the sets use the
 * same form.
 */
package de.priritor.usersync.impl.confluence;

import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;

import de.priritor.usersync.api.SharedHomeProvider;
import de.priritor.usersync.impl.ClusterNodeInformation;

import java.io.File;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

@ConfluenceComponent
@ExportAsService(SharedHomeProvider.class)
public class ConfluenceClusterNodeInformation implements ClusterNodeInformation, SharedHomeProvider {

    private final String nodeName;
    private final File sharedHome;
    private final ClusterManager clusterManager;

    @Inject
    public ConfluenceClusterNodeInformation(@ConfluenceImport ClusterManager clusterManager, @ConfluenceImport BootstrapManager bootstrapManager) {
        // A clustered instance whose own node information is unavailable falls back to the same
        // NOT_CLUSTERED marker as a standalone one.
        if (clusterManager.isClustered()) {
            com.atlassian.confluence.cluster.ClusterNodeInformation clusterNodeInformation = clusterManager.getThisNodeInformation();
            if (clusterNodeInformation != null) {
                this.nodeName = clusterNodeInformation.getAnonymizedNodeIdentifier();
            } else {
                this.nodeName = "NOT_CLUSTERED";
            }
        } else {
            this.nodeName = "NOT_CLUSTERED";
        }

        this.sharedHome = bootstrapManager.getSharedHome();
        this.clusterManager = clusterManager;
    }

    @Override
    public String getNodeId() {
        return nodeName;
    }

    @Override
    public Set<String> getAllNodeIds() {
        // Collected into a set, so nodes reporting the same anonymized identifier count once.
        return this.clusterManager.getAllNodesInformation().stream().map(com.atlassian.confluence.cluster.ClusterNodeInformation::getAnonymizedNodeIdentifier).collect(Collectors.toSet());
    }

    /**
     * The cluster manager lists the nodes that are in the cluster now; without a cluster this node
     * is the only one.
     */
    @Override
    public Set<String> getActiveNodeIds() {
        if (!this.clusterManager.isClustered()) {
            return Collections.singleton(nodeName);
        }
        // When clustered, the active set is exactly what getAllNodeIds returns.
        return getAllNodeIds();
    }

    /**
     * @return confluence shared home
     */
    @Override
    public File getSharedHome() {
        return sharedHome;
    }
}
