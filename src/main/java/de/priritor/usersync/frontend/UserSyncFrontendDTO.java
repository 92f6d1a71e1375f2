/*
 * Carries what the frontend receives for the user sync admin page: the configuration, its
 * validation result and its license status, plus two maps built once in the constructor. The
 * frontend state starts with the REST base URL, and then UserSyncFrontendService adds its own
 * entries. The backend state holds the attribute mapping options and the connector descriptions.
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

    public static final String REST_BASE_URL = "/rest/samlsso-admin/1.0";
    private final UserSyncConfiguration userSyncConfiguration;
    private final LicenseStatus licenseState;
    private final ValidationResult validationResult;
    private final Map<String, Object> frontendState;
    private final Map<String, Object> backendState;

    public UserSyncFrontendDTO(
            UserSyncConfiguration userSyncConfiguration,
            ValidationResult validationResult,
            LicenseStatus licenseStatus,
            UserSyncFrontendService userSyncFrontendService,
            List<AttributeMappingOptionGroup> attributeMappingOptions,
            Map<String, Object> connectorDescriptions) {
        this.userSyncConfiguration = userSyncConfiguration;
        this.licenseState = licenseStatus;
        this.validationResult = validationResult;

        this.frontendState = new HashMap<>();
        this.frontendState.put("restbaseurl", REST_BASE_URL);
        // Called after restbaseurl is set; UserSyncFrontendServiceImpl adds its entries under us,
        // so restbaseurl stays intact.
        userSyncFrontendService.addUserSyncFrontendState(this.frontendState);

        this.backendState = new HashMap<>();
        this.backendState.put("newAttributeMappings", attributeMappingOptions);
        this.backendState.put("connectorDescriptions", connectorDescriptions);
    }

    @Override
    public UserSyncConfiguration getConfig() {
        return this.userSyncConfiguration;
    }

    @Override
    public LicenseStatus getLicenseState() {
        return this.licenseState;
    }

    @Override
    public ValidationResult getValidationResult() {
        return this.validationResult;
    }

    @Override
    public Object getFrontendState() {
        // Returns the internal mutable map itself, so callers see the DTO's state and can change
        // it.
        return this.frontendState;
    }

    @Override
    public Object getBackendState() {
        return this.backendState;
    }
}
