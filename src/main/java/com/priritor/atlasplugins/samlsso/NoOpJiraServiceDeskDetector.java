/*
 * Registered for Confluence, Bamboo, Bitbucket and Fecru hosts, leaving out Jira. It always
 * answers false, so those hosts are never treated as a service desk.
 */
package com.priritor.atlasplugins.samlsso;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;

@ConfluenceComponent
@BambooComponent
@BitbucketComponent
@FecruComponent
public class NoOpJiraServiceDeskDetector implements JiraServiceDeskDetector {

    @Override
    public boolean isJiraServiceDesk() {
        return false;
    }
}
