/*
 * Single-node implementation of cluster information and shared home. It reports one node whose id,
 * "NOT_CLUSTERED", equals ClusterNodeInformation.NOT_CLUSTERED. The all-nodes and active-nodes
 * sets both contain only that id. The shared home is the process's current working directory.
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

/**
 * Default Implementation for non-DC
 */
@FecruComponent
@ExportAsService(SharedHomeProvider.class)
public class NoDcClusterNodeInformation implements ClusterNodeInformation, SharedHomeProvider {
    private static final Logger logger = LoggerFactory.getLogger(NoDcClusterNodeInformation.class);

    @Override
    public String getNodeId() {
        return "NOT_CLUSTERED";
    }

    @Override
    public Set<String> getAllNodeIds() {
        return Collections.singleton(getNodeId());
    }

    @Override
    public Set<String> getActiveNodeIds() {
        return Collections.singleton(getNodeId());
    }

    @Override
    public File getSharedHome() {
        // The directory is resolved to an absolute path on every call, and every call logs a
        // warning.
        File file = new File(".").getAbsoluteFile();
        logger.warn("Returning current directory {} as shared home", file);
        return file;
    }
}
