/*
 * Bundles a user sync configuration with its validation result, license status and two state maps
 * into one object that the frontend reads through getters. The constructor first puts the REST
 * base path into the frontend map and then lets the service add its own entries. The backend map
 * carries the attribute mapping options and connector descriptions passed in.
 */
package de.priritor.usersync.frontend;

import de.priritor.commons.license.LicenseStatus;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.reconfigure.api.FrontendDTO;
import de.priritor.retransform.frontend.AttributeMappingOptionGroup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserSyncFrontendDTO implements FrontendDTO<UserSyncConfiguration> {

    /**
     * Published to the frontend under the key "restbaseurl".
     */
    public static final String REST_BASE_URL = "/rest/samlsso-admin/1.0";

    private final UserSyncConfiguration userSyncConfiguration;
    private final LicenseStatus licenseState;
    private final ValidationResult validationResult;
    private final Map<String,Object> frontendState;
    private final Map<String,Object> backendState;

    public UserSyncFrontendDTO(UserSyncConfiguration userSyncConfiguration, ValidationResult validationResult, LicenseStatus licenseStatus,
                               UserSyncFrontendService userSyncFrontendService, List<AttributeMappingOptionGroup> attributeMappingOptions,
                               Map<String, Object> connectorDescriptions) {
        this.userSyncConfiguration = userSyncConfiguration;
        this.licenseState = licenseStatus;
        this.validationResult = validationResult;
        this.frontendState = new HashMap<>();
        this.frontendState.put("restbaseurl", REST_BASE_URL);

        // Runs after "restbaseurl" is set, so the service sees that key already present; the shown
        // implementation adds only a "us" entry.
        userSyncFrontendService.addUserSyncFrontendState(frontendState);

        this.backendState = new HashMap<>();
        this.backendState.put("newAttributeMappings", attributeMappingOptions);
        this.backendState.put("connectorDescriptions", connectorDescriptions);
    }

    @Override
    public UserSyncConfiguration getConfig() {
        return this.userSyncConfiguration;
    }

    public LicenseStatus getLicenseState() {
        return this.licenseState;
    }

    public ValidationResult getValidationResult() {
        return this.validationResult;
    }

    /**
     * Returned as Object, so callers get the live map itself with no copy and no typed map
     * interface.
     */
    public Object getFrontendState() {
        return this.frontendState;
    }

    public Object getBackendState() {
        return this.backendState;
    }
}
