/*
 * Provides cluster node information for a host that is not clustered: the node id is a fixed
 * constant, the set of node ids is empty, and the shared home is the process's current working
 * directory. Only SharedHomeProvider is exported as a service.
 */
package de.priritor.usersync.impl;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;

import de.priritor.usersync.api.SharedHomeProvider;

import java.io.File;
import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@FecruComponent
@BambooComponent
@ExportAsService(SharedHomeProvider.class)
public class NoDcClusterNodeInformation implements ClusterNodeInformation, SharedHomeProvider {

	private static final Logger logger = LoggerFactory.getLogger(NoDcClusterNodeInformation.class);

	@Override
	public String getNodeId() {
		return "NOT_CLUSTERED";
	}

	@Override
	public Set<String> getAllNodeIds() {
		return Collections.emptySet();
	}

	@Override
	public File getSharedHome() {
		// The path is resolved to an absolute one on each call, and each call also logs a warning.
		File file = new File(".").getAbsoluteFile();
		logger.warn("Returnning current directory {} as shared home", file);
		return file;
	}
}
