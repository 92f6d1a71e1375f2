/*
 * XsrfCheckAvoider implementation registered as a component for Jira, Confluence, Bitbucket and
 * Fisheye/Crucible whose avoidXsrfCheck does nothing, so callers can invoke it on any of these
 * platforms without effect.
 */
package com.priritor.atlasplugins.samlsso.userauth;

import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;

@JiraComponent
@ConfluenceComponent
@BitbucketComponent
@FecruComponent
public class NoOpXsrfCheckAvoider implements XsrfCheckAvoider {
  @Override
  public void avoidXsrfCheck() { }
}
