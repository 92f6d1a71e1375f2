/*
 * Fallback ReadOnlyModeDetector, registered as a component for Jira, Bamboo, Bitbucket and Fecru
 * hosts, that always reports that read-only mode is off.
 */
package com.priritor.atlasplugins.samlsso;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;

@JiraComponent
@BambooComponent
@BitbucketComponent
@FecruComponent
public class DefaultReadOnlyModeDetector implements ReadOnlyModeDetector {

    @Override
    public boolean isReadOnlyMode() {
        return false;
    }

}
