/*
 * Holds the admin page's data as one immutable bundle: the constructor stores each of the seven
 * references as given, and the getters return them unchanged, with no copying and no null checks.
 */
package com.priritor.atlasplugins.samlsso.configuration.frontend;

import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;

import de.priritor.commons.license.LicenseStatus;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.reconfigure.api.FrontendDTO;

import java.util.Map;

/**
 * What the admin page gets: the configuration, its validation, the licence state, the backend
 * state, the selection lists, the defaults and the initial frontend state.
 */
public class SamlSsoFrontendDto implements FrontendDTO<ConfigurationData> {

    private final ConfigurationData config;
    private final LicenseStatus licenseState;
    private final ValidationResult validationResult;
    private final SamlSsoBackendState backendState;
    private final Map<String, Object> selectionLists;
    private final Map<String, Object> defaults;
    private final Map<String, Object> frontendState;

    public SamlSsoFrontendDto(ConfigurationData config, LicenseStatus licenseState, ValidationResult validationResult,
                              SamlSsoBackendState backendState, Map<String, Object> selectionLists,
                              Map<String, Object> defaults, Map<String, Object> frontendState) {
        // The maps are kept by reference, so changes the caller makes to them later show through
        // the getters.
        this.config = config;
        this.licenseState = licenseState;
        this.validationResult = validationResult;
        this.backendState = backendState;
        this.selectionLists = selectionLists;
        this.defaults = defaults;
        this.frontendState = frontendState;
    }

    @Override
    public ConfigurationData getConfig() {
        return config;
    }

    @Override
    public LicenseStatus getLicenseState() {
        return licenseState;
    }

    @Override
    public ValidationResult getValidationResult() {
        return validationResult;
    }

    /**
     * The frontend state is held as a map but returned as Object, the type the FrontendDTO
     * contract gives this getter.
     */
    @Override
    public Object getFrontendState() {
        return frontendState;
    }

    @Override
    public Object getBackendState() {
        return backendState;
    }

    /**
     * Selection lists and defaults match none of the FrontendDTO methods overridden here, so only
     * callers that know this concrete class can read them.
     */
    public Map<String, Object> getSelectionLists() {
        return selectionLists;
    }

    public Map<String, Object> getDefaults() {
        return defaults;
    }
}
