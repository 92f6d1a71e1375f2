/*
 * Spring-managed top-level validator for MetadataInformation. Each call returns a fresh
 * ValidationResultImpl with nothing added to it.
 */
package com.priritor.atlasplugins.samlsso.configuration.validation;

import com.priritor.samlwrapper.api.metadata.MetadataInformation;

import de.priritor.commons.validate.api.TopLevelValidator;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.commons.validate.impl.ValidationResultImpl;

import org.springframework.stereotype.Component;

@Component
public class MetadataInformationValidator implements TopLevelValidator<MetadataInformation> {

    @Override
    public ValidationResult validate(MetadataInformation toBeValidated) {
        // Performs no checks; every input is considered valid
        return new ValidationResultImpl();
    }
}
