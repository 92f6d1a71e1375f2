/*
 * Reports whether any installed Jira license covers the Service Desk application. It walks every
 * license and each licensed application key, returning true on the first Service Desk key. It
 * returns false when none match or no licenses exist. The class is exported as a service so other
 * components can depend on the JiraServiceDeskDetector interface.
 */
package com.priritor.atlasplugins.samlsso.jira;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.jira.application.ApplicationKeys;
import com.atlassian.jira.bc.license.JiraLicenseService;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.priritor.atlasplugins.samlsso.JiraServiceDeskDetector;

import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
@ExportAsService
public class JiraJiraServiceDeskDetector implements JiraServiceDeskDetector {
    private final JiraLicenseService licenseService;

    @Autowired
    public JiraJiraServiceDeskDetector(@JiraImport JiraLicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @Override
    public boolean isJiraServiceDesk() {
        // Every license is checked, so a Service Desk key in any of them is enough, even when
        // other licenses lack it.
        for (LicenseDetails licenseDetails : licenseService.getLicenses()) {
            for (ApplicationKey appKey : licenseDetails.getLicensedApplications().getKeys()) {
                if (appKey.equals(ApplicationKeys.SERVICE_DESK)) {
                    return true;
                }
            }
        }
        return false;
    }
}
