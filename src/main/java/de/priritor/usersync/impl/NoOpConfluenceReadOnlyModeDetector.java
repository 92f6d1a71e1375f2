/*
 * Registered for Jira, Bitbucket, Bamboo and FishEye/Crucible but not Confluence, this detector
 * always answers false, so in those products read-only mode is never reported.
 */
package de.priritor.usersync.impl;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;

import de.priritor.usersync.api.ConfluenceReadOnlyModeDetector;

@JiraComponent
@BitbucketComponent
@BambooComponent
@FecruComponent
public class NoOpConfluenceReadOnlyModeDetector implements ConfluenceReadOnlyModeDetector {

    @Override
    public boolean isReadOnlyMode() {
        return false;
    }
}
