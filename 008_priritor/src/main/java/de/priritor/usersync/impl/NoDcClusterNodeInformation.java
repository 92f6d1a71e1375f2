/*
 * Answers the cluster and shared-home questions for an installation without clustering, and is
 * exported as the SharedHomeProvider under the FecruComponent annotation. Every node id resolves
 * to NOT_CLUSTERED. The shared home is the process's working directory.
 */
package de.priritor.usersync.impl;

import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;

import de.priritor.usersync.api.SharedHomeProvider;

import java.io.File;
import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@FecruComponent
@ExportAsService(SharedHomeProvider.class)
public class NoDcClusterNodeInformation implements ClusterNodeInformation, SharedHomeProvider {

  private static final Logger logger = LoggerFactory.getLogger(NoDcClusterNodeInformation.class);

  @Override
  public String getNodeId() {

    return ClusterNodeInformation.NOT_CLUSTERED;
  }

  @Override
  public Set<String> getAllNodeIds() {

    // All and active ids are the same single-element set holding NOT_CLUSTERED.
    return Collections.singleton(getNodeId());
  }

  @Override
  public Set<String> getActiveNodeIds() {

    return Collections.singleton(getNodeId());
  }

  @Override
  public File getSharedHome() {

    // Resolved against the working directory at call time, and the warning is logged on every
    // call.
    File file = new File(".").getAbsoluteFile();
    logger.warn("Returning current directory {} as shared home", file);
    return file;
  }

  @Override
  public Product getProduct() {

    return Product.FECRU;
  }
}
