package de.priritor.usersync.impl;

import java.util.Set;

/** Information about the clustering state of the instance. */
public interface ClusterNodeInformation {

  /**
   * Used as the node id when the instance is not clustered.
   */
  String NOT_CLUSTERED = "NOT_CLUSTERED";

  Product getProduct();

  /**
   * Only available in Data Center.
   *
   * @return the node id
   */
  String getNodeId();

  /**
   * Only available in Data Center.
   *
   * @return all node ids known to this node
   */
  Set<String> getAllNodeIds();

  /**
   * Only available in Data Center.
   *
   * @return all node ids known to this node, that are active
   */
  Set<String> getActiveNodeIds();

  /**
   * Identifies the host product the plugin is running in.
   */
  enum Product {
    JIRA,
    CONFLUENCE,
    BITBUCKET,
    BAMBOO,
    FECRU,
  }
}
