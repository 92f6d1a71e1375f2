/*
 * Object that validates itself and returns a ValidationResult.
 */
package de.priritor.revalidate.api;

public interface Validatable {

    ValidationResult validate();

}
