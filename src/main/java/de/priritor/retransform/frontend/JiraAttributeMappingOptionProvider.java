/*
 * Builds the Jira-specific attribute-mapping options. It loads the Jira JSON option groups, then
 * adds the service-desk groups when any installed license includes the "jira-servicedesk"
 * application. Last, it adds a "Communardo" group when the user-profile adapter has attributes.
 * The base class appends the result after the general options.
 */
package de.priritor.retransform.frontend;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.jira.bc.license.JiraLicenseService;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import de.priritor.atlasuser.impl.user.communardo.CommunardoUserProfileAdapter;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
public class JiraAttributeMappingOptionProvider extends AbstractAttributeMappingOptionProvider {

    private final JiraLicenseService licenseService;
    private final CommunardoUserProfileAdapter communardoUserProfileAdapter;

    @Autowired
    public JiraAttributeMappingOptionProvider(@JiraImport JiraLicenseService licenseService,
                                              CommunardoUserProfileAdapter communardoUserProfileAdapter) {
        this.licenseService = licenseService;
        this.communardoUserProfileAdapter = communardoUserProfileAdapter;
    }

    @Override
    public List<AttributeMappingOptionGroup> getSpecificOptions() {
        // Jira Specific
        List<AttributeMappingOptionGroup> jiraOptions = load("jiraAttributeMappingOptions");
        // The license check runs on every call, so a newly added or removed service-desk license
        // shows up the next time options are requested.
        if (isJiraServiceDesk()){
            jiraOptions.addAll(load("jiraServiceDeskAttributeMappingOptions"));
        }

        // Add options for the Communardo user profile attributes, if there are any
        final List<AttributeMappingOptionGroup.AttributeMappingOption> communardoOptions = AttributeMappingUtils
                .createCommunardoAttributeOptions(communardoUserProfileAdapter);
        if (!communardoOptions.isEmpty()){
            // Added only when there are options, and after the service-desk groups, so the
            // Communardo group always comes last.
            jiraOptions.add(new AttributeMappingOptionGroup("Communardo", communardoOptions));
        }

        return jiraOptions;
    }

    private boolean isJiraServiceDesk(){
        // Walks every license and each of its licensed application keys. It returns on the first
        // "jira-servicedesk" match, so the position of that license does not matter.
        for (LicenseDetails licenseDetails : licenseService.getLicenses()) {
            for (final ApplicationKey appKey : licenseDetails.getLicensedApplications().getKeys()){
                if (appKey.equals(ApplicationKey.valueOf("jira-servicedesk"))){
                    return true;
                }
            }
        }
        // Also reached when there are no licenses at all.
        return false;
    }
}
