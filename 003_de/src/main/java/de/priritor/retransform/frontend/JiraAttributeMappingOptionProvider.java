/*
 * Supplies the Jira attribute mapping option groups: those loaded under
 * jiraAttributeMappingOptions, plus the jiraServiceDeskAttributeMappingOptions groups when an
 * installed license covers the jira-servicedesk application. The license check uses the injected
 * JiraLicenseService and runs again on every getSpecificOptions call.
 */
package de.priritor.retransform.frontend;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.jira.bc.license.JiraLicenseService;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import java.util.List;

import javax.inject.Inject;

@JiraComponent
public class JiraAttributeMappingOptionProvider extends AbstractAttributeMappingOptionProvider {

  private final JiraLicenseService licenseService;

  @Inject
  public JiraAttributeMappingOptionProvider(@JiraImport JiraLicenseService licenseService) {
    this.licenseService = licenseService;
  }

  @Override
  public List<AttributeMappingOptionGroup> getSpecificOptions() {
    List<AttributeMappingOptionGroup> jiraOptions = AbstractAttributeMappingOptionProvider.load("jiraAttributeMappingOptions");
    if (isJiraServiceDesk()) {
      jiraOptions.addAll(AbstractAttributeMappingOptionProvider.load("jiraServiceDeskAttributeMappingOptions"));
    }
    return jiraOptions;
  }

  private boolean isJiraServiceDesk() {
    // Walks every license and its licensed application keys and returns at the first
    // jira-servicedesk key; with no licenses, or none covering it, the groups stay Jira-only.
    for (LicenseDetails licenseDetails : licenseService.getLicenses()) {
      for (ApplicationKey appKey : licenseDetails.getLicensedApplications().getKeys()) {
        if (appKey.equals(ApplicationKey.valueOf("jira-servicedesk"))) {
          return true;
        }
      }
    }
    return false;
  }
}
