/*
 * Validates SAML metadata information by accepting it unconditionally: validate ignores its
 * argument and returns a newly constructed ValidationResultImpl, with no messages added here, to
 * its caller.
 */
package com.priritor.atlasplugins.samlsso.configuration.validation;

import com.priritor.samlwrapper.api.metadata.MetadataInformation;

import de.priritor.revalidate.api.TopLevelValidator;
import de.priritor.revalidate.api.ValidationResult;
import de.priritor.revalidate.impl.ValidationResultImpl;

import org.springframework.stereotype.Component;

@Component
public class MetadataInformationValidator implements TopLevelValidator<MetadataInformation> {

    @Override
    public ValidationResult validate(MetadataInformation toBeValidated) {
        return new ValidationResultImpl();
    }
}
