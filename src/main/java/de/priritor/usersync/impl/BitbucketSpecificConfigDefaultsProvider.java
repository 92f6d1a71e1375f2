/*
 * Bitbucket-only defaults for connector configurations: cleanup behaviour is set to NONE and the
 * flag that removes all group assignments on cleanup is turned on.
 */
package de.priritor.usersync.impl;

import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;

import de.priritor.usersync.api.cleanup.CleanupBehaviour;
import de.priritor.usersync.spi.ConnectorConfiguration;

@BitbucketComponent
public class BitbucketSpecificConfigDefaultsProvider implements PlatformSpecificConfigDefaultsProvider {

    @Override
    public void applyDefaults(ConnectorConfiguration config) {
        config.setCleanupBehaviour(CleanupBehaviour.NONE);
        config.setRemoveAllGroupAssignmentsOnCleanup(true);
    }
}
