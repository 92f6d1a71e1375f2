/*
 * Configuration service behind the user sync admin UI. It holds one in-memory
 * UserSyncConfiguration, created with the bean, and getConfiguration and getFrontendDTO both
 * return that same instance. Building the frontend DTO gathers the license status, attribute
 * mapping options and connector descriptions, and the DTO then asks UserSyncFrontendService to add
 * its own state. Fragment validation and dynamic fragments are handed to that same frontend
 * service, while analytics data comes from UserSyncService.
 */
package de.priritor.usersync.frontend;

import com.atlassian.sal.api.user.UserProfile;

import de.priritor.commons.license.LicenseChecker;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.reconfigure.api.ConfigurationLoadFailedException;
import de.priritor.reconfigure.api.ConfigurationService;
import de.priritor.reconfigure.api.FrontendDTO;
import de.priritor.retransform.frontend.AttributeMappingOptionProvider;
import de.priritor.usersync.api.SupportInformationGenerator;
import de.priritor.usersync.api.UserSyncService;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.springframework.stereotype.Component;

@Component
public class UserSyncConfigurationService implements ConfigurationService<UserSyncConfiguration> {
    /**
     * Created once per bean and never replaced, so every caller of getConfiguration and
     * getFrontendDTO sees the same object.
     */
    private final UserSyncConfiguration userSyncConfiguration = new UserSyncConfiguration();
    private final LicenseChecker licenseChecker;
    private final UserSyncFrontendService userSyncFrontendService;
    private final AttributeMappingOptionProvider attributeMappingOptionProvider;
    private final SupportInformationGenerator supportInformationGenerator;
    private final UserSyncService userSyncService;

    @Inject
    public UserSyncConfigurationService(
            UserSyncFrontendService userSyncFrontendService,
            LicenseChecker licenseChecker,
            AttributeMappingOptionProvider attributeMappingOptionProvider,
            SupportInformationGenerator supportInformationGenerator,
            UserSyncService userSyncService) {
        this.licenseChecker = licenseChecker;
        this.userSyncFrontendService = userSyncFrontendService;
        this.attributeMappingOptionProvider = attributeMappingOptionProvider;
        this.supportInformationGenerator = supportInformationGenerator;
        this.userSyncService = userSyncService;
    }
    @Override
    public String getPluginFamily() {
        return "usersync-standalone";
    }

    @Override
    public Predicate<UserProfile> getRequiredPrivilege(PrivilegeChecker.PrivilegeFactory privilegeFactory, PrivilegeChecker.AccessMode accessMode, String s) {
        return privilegeFactory.isSysadmin();
    }

    @Override
    public FrontendDTO<UserSyncConfiguration> getFrontendDTO(HttpServletRequest httpServletRequest, UserProfile userProfile, String s) {
        // validate runs on each request, so every DTO carries a freshly created result; the
        // connector descriptions come from the same frontend service that also fills the DTO's
        // frontend state.
        return new UserSyncFrontendDTO(
                userSyncConfiguration,
                this.validate(userSyncConfiguration, ""),
                this.licenseChecker.checkLicense(),
                userSyncFrontendService,
                this.attributeMappingOptionProvider.getOptions(),
                userSyncFrontendService.getConnectorDescriptions()
        );
    }

    @Override
    public ValidationResult validate(UserSyncConfiguration userSyncConfiguration, String s) {
        return ValidationResult.create();
    }

    @Override
    public UserSyncConfiguration update(UserSyncConfiguration userSyncConfiguration, ValidationResult validationResult, String s, UserProfile userProfile) {
        return userSyncConfiguration;
    }

    @Override
    public UserSyncConfiguration getConfiguration(HttpServletRequest httpServletRequest, UserProfile userProfile, String s) {
        return userSyncConfiguration;
    }

    @Override
    public UserSyncDynamicFrontendProvider getDynamicFragmentProvider() {
        // Returns the provider the frontend service built once in its constructor, so repeated
        // calls yield the same instance.
        return this.userSyncFrontendService.getDynamicFrontendProvider();
    }

    @Override
    public ValidationResult validateFrontendStateFragment(String jsonString, String uiPath, String frontendStatePath) throws IOException {
        // May return null when the UI path or state path is not one the frontend service
        // validates.
        return userSyncFrontendService.validateFrontendStateFragment(jsonString, uiPath, frontendStatePath);
    }

    @Override
    public Map<String, Object> getSupportInformation(
            HttpServletRequest request,
            UserProfile userProfile,
            String uiPath,
            Map<String,Object> supportInformation,
            List<String> trackerIds) {
        // Writes into the caller's map under the key UserSync and returns that same map, so an
        // existing UserSync entry is overwritten.
        supportInformation.put("UserSync", this.supportInformationGenerator.generate(true));
        return supportInformation;
    }

    @Override
    public int getAnalyticsConsentLevel() throws ConfigurationLoadFailedException {
        return -1;
    }

    @Override
    public Map<String, Object> getAnalyticsData(int consentLevel) throws ConfigurationLoadFailedException {
        // Passes the consent level through unchanged and returns UserSyncService's map as it is.
        return this.userSyncService.getAnalyticsData(consentLevel);
    }

    @Override
    public boolean isWebSudoRequired(PrivilegeChecker.AccessMode accessMode, HttpServletRequest request, UserProfile remoteUser, String uiPath) {
        return true; //Always check for Websudo
    }
}
