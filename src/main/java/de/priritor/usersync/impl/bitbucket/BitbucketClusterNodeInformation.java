/*
 * Supplies this node's cluster identity and the shared home directory, reading both from the
 * host's storage and cluster services. The shared home and local node id are captured once at
 * construction, while the node sets are queried from the cluster service on every call.
 */
package de.priritor.usersync.impl.bitbucket;

import com.atlassian.bitbucket.cluster.ClusterInformation;
import com.atlassian.bitbucket.cluster.ClusterNode;
import com.atlassian.bitbucket.cluster.ClusterService;
import com.atlassian.bitbucket.server.StorageService;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;

import de.priritor.usersync.api.SharedHomeProvider;
import de.priritor.usersync.impl.ClusterNodeInformation;

import java.io.File;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@BitbucketComponent
@ExportAsService({SharedHomeProvider.class})
public class BitbucketClusterNodeInformation implements ClusterNodeInformation, SharedHomeProvider {

  private final File sharedHome;
  private final String nodeId;
  private final ClusterService clusterService;

  // If the cluster is not running at construction, the id stays "NOT_CLUSTERED" for the lifetime
  // of this instance, even if clustering starts later.
  @Autowired
  BitbucketClusterNodeInformation(@BitbucketImport StorageService storageService,
      @BitbucketImport ClusterService clusterService) {

    sharedHome = storageService.getSharedHomeDir().toFile();
    ClusterInformation clusterInformation = clusterService.getInformation();
    if (clusterInformation.isRunning()) {
      nodeId = clusterInformation.getLocalNode().getId();
    } else {
      nodeId = "NOT_CLUSTERED";
    }
    this.clusterService = clusterService;
  }

  @Override
  public String getNodeId() {
    return nodeId;
  }

  // Lists every node the cluster information reports; collecting into a set drops duplicate ids.
  @Override
  public Set<String> getAllNodeIds() {
    return clusterService.getInformation().getNodes().stream()
        .map(ClusterNode::getId)
        .collect(Collectors.toSet());
  }

  // The cluster's nodes are the ones running now; without a cluster this node is the only one.
  @Override
  public Set<String> getActiveNodeIds() {
    // When not clustered, the singleton holds the stored id, which is "NOT_CLUSTERED" unless the
    // cluster was already running at construction.
    if (!clusterService.getInformation().isRunning()) {
      return Collections.singleton(nodeId);
    }
    return getAllNodeIds();
  }

  @Override
  public File getSharedHome() {
    return sharedHome;
  }
}
