package de.priritor.retransform.config;

import de.priritor.commons.validate.api.ValidationResult;

import javax.annotation.Nullable;
import javax.inject.Named;

/**
 * Checks an {@link AttributeTransformationConfig} for the admin UI and before it is stored: source, target and
 * transformations, each under its own key.
 */
@Named
public class AttributeTransformationConfigValidator {

    /**
     * Never returns null: a missing config gives one error with no field key, any other config
     * returns its own validate() result.
     */
    public ValidationResult validate(@Nullable AttributeTransformationConfig attributeTransformationConfig) {
        if (attributeTransformationConfig == null) {
            return ValidationResult.create().addError("The attribute transformation is missing");
        }
        return attributeTransformationConfig.validate();
    }
}
