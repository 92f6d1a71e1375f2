/*
 * Validates a value in the context of its parent object and returns a ValidationResult.
 */
package de.priritor.revalidate.api;

public interface Validator<T, P> {

    ValidationResult validate(T toBeValidated, P parent);

}
