package de.priritor.commons.validate.api;

/**
 * Validator for a root object, one that has no parent.
 */
public interface TopLevelValidator<T> {

    /**
     * The result's children follow the fields and list items of the object.
     */
    ValidationResult validate(T toBeValidated);
}
