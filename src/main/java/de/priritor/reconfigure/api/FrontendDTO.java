package de.priritor.reconfigure.api;

import de.priritor.commons.license.LicenseStatus;
import de.priritor.commons.validate.api.ValidationResult;

/**
 * Everything the admin frontend needs for one page: the configuration, its validation, the licence state and the
 * page's own frontend and backend state.
 * @param <C> the class of the configuration
 */
public interface FrontendDTO<C extends Configuration> {

    C getConfig();

    LicenseStatus getLicenseState();

    ValidationResult getValidationResult();

    /**
     * Typed as Object, so this interface sets no shape for the page's frontend or backend state.
     */
    Object getFrontendState();

    Object getBackendState();
}
