/*
 * Provides the Jira-specific first-login check for the shared remote directory adapter, and is
 * exported as the RemoteDirectoryAdapter service. isFirstLogin reads the user's login info from
 * Jira's LoginService.
 */
package com.priritor.atlasplugins.samlsso.jira.userauth;

import com.atlassian.crowd.directory.loader.DirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.jira.bc.security.login.LoginInfo;
import com.atlassian.jira.bc.security.login.LoginService;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.priritor.atlasplugins.samlsso.userauth.AbstractRemoteDirectoryAdapter;
import com.priritor.atlasplugins.samlsso.userauth.RemoteDirectoryAdapter;

import java.security.Principal;

import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
@ExportAsService(RemoteDirectoryAdapter.class)
public class JiraRemoteDirectoryAdapter extends AbstractRemoteDirectoryAdapter {

  private final LoginService loginService;

  @Autowired
  public JiraRemoteDirectoryAdapter(
      @JiraImport DirectoryInstanceLoader directoryInstanceLoader,
      @JiraImport CrowdService crowdService,
      @JiraImport LoginService loginService) {
    super(directoryInstanceLoader, crowdService);
    this.loginService = loginService;
  }

  @Override
  protected boolean isFirstLogin(Principal principal) {
    // A null principal is never treated as a first login.
    if (principal == null) {
      return false;
    }
    LoginInfo loginInfo = loginService.getLoginInfo(principal.getName());
    // An unrecorded (null) login count and a count of zero both mean the user has not logged in
    // before. The null test must come first, because the comparison with 0 unboxes the count.
    return loginInfo.getLoginCount() == null || loginInfo.getLoginCount() == 0;
  }
}
