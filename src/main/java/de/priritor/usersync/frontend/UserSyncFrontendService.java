/*
 * Contract for the user sync frontend, covering the fragment provider, validation of frontend
 * state fragments by UI path and state path, the frontend state entries and the connector
 * descriptions.
 */
package de.priritor.usersync.frontend;

import de.priritor.commons.validate.api.ValidationResult;

import java.io.IOException;
import java.util.Map;

public interface UserSyncFrontendService {
    UserSyncDynamicFrontendProvider getDynamicFrontendProvider();

    ValidationResult validateFrontendStateFragment(String fragment, String uiPath, String frontendStatePath) throws IOException;

    void addUserSyncFrontendState(Map<String, Object> frontendState);

    Map<String, Object> getConnectorDescriptions();
}
