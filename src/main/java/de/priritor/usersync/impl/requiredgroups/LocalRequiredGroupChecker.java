package de.priritor.usersync.impl.requiredgroups;

import de.priritor.usersync.api.ConnectorGroup;
import de.priritor.usersync.api.RequiredGroupChecker;

/**
 * Adds a per-group check to RequiredGroupChecker. A group reported as required must survive a
 * sync.
 */
public interface LocalRequiredGroupChecker extends RequiredGroupChecker {
    /**
     * Whether the provided group is a required group and should thus be kept on syncing
     *
     * @param connectorGroup Group to check
     * @return True if the group is a required group
     */
    boolean isRequiredGroup(ConnectorGroup connectorGroup) throws RequiredGroupCheckFailedException;
}
