/*
 * Reports this Jira node's id, the cluster's node ids and a home directory, backed by Jira's
 * ClusterManager and JiraHome. The node id and directory are fixed at construction, while the node
 * sets are queried on each call. getAllNodeIds lists every node the cluster manager knows, whereas
 * getActiveNodeIds asks it for live nodes only.
 */
package de.priritor.usersync.impl.jira;

import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.cluster.Node;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import de.priritor.usersync.api.SharedHomeProvider;
import de.priritor.usersync.impl.ClusterNodeInformation;

import java.io.File;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

@ExportAsService(SharedHomeProvider.class)
@JiraComponent
public class JiraClusterNodeInformation implements ClusterNodeInformation, SharedHomeProvider {

    private final String nodeId;
    private final File sharedHome;
    private final ClusterManager clusterManager;

    @Inject
    public JiraClusterNodeInformation(@JiraImport ClusterManager clusterManager, @JiraImport JiraHome jiraHome) {
        // A standalone instance uses the NOT_CLUSTERED marker, which is then also the single entry
        // returned by getActiveNodeIds.
        if (clusterManager.isClustered()) {
            this.nodeId = clusterManager.getNodeId();
        } else {
            this.nodeId = "NOT_CLUSTERED";
        }

        // The directory comes from JiraHome.getHome and is what getSharedHome returns.
        this.sharedHome = jiraHome.getHome();
        this.clusterManager = clusterManager;
    }

    @Override
    public String getNodeId() {
        return nodeId;
    }

    @Override
    public Set<String> getAllNodeIds() {
        return this.clusterManager.getAllNodes().stream().map(Node::getNodeId).collect(Collectors.toSet());
    }

    /**
     * Without a cluster this node is the only one.
     */
    @Override
    public Set<String> getActiveNodeIds() {
        if (!this.clusterManager.isClustered()) {
            return Collections.singleton(nodeId);
        }
        return this.clusterManager.findLiveNodes().stream().map(Node::getNodeId).collect(Collectors.toSet());
    }

    /**
     * @return jira shared home
     */
    @Override
    public File getSharedHome() {
        return sharedHome;
    }
}
