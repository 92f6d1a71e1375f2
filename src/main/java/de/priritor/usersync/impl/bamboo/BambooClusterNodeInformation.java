package de.priritor.usersync.impl.bamboo;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;

import de.priritor.usersync.impl.ClusterNodeInformation;

import java.util.Collections;
import java.util.Set;

/**
 * Bamboo runs on one node: this node is the only one, and always active. Its shared home comes
 * from {@link BambooSharedHomeProvider}.
 */
@BambooComponent
public class BambooClusterNodeInformation implements ClusterNodeInformation {

    @Override
    public String getNodeId() {
        // NOT_CLUSTERED is the constant from ClusterNodeInformation; nothing here reads product
        // state, so the id never changes.
        return NOT_CLUSTERED;
    }

    @Override
    public Set<String> getAllNodeIds() {
        // A one-element set that cannot be modified; it holds the same single id as
        // getActiveNodeIds.
        return Collections.singleton(getNodeId());
    }

    @Override
    public Set<String> getActiveNodeIds() {
        return Collections.singleton(getNodeId());
    }
}
