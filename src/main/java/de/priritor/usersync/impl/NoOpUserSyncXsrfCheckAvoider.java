/*
 * Implementation of UserSyncXsrfCheckAvoider whose avoidXsrfCheck has an empty body. It is
 * registered as a component for each of the four annotated product scans and exported as that
 * interface.
 */
package de.priritor.usersync.impl;

import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;

@JiraComponent
@ConfluenceComponent
@BitbucketComponent
@FecruComponent
@ExportAsService(UserSyncXsrfCheckAvoider.class)
public class NoOpUserSyncXsrfCheckAvoider implements UserSyncXsrfCheckAvoider {

  @Override
  public void avoidXsrfCheck() {

    // intentionally does nothing
  }
}
