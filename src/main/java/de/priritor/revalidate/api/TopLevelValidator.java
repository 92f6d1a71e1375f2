/*
 * Validator for root objects that have no parent; the two-argument form ignores the Void parent
 * and delegates.
 */
package de.priritor.revalidate.api;

public interface TopLevelValidator<T> extends Validator<T, Void> {

    ValidationResult validate(T toBeValidated);

    @Override
    default ValidationResult validate(T toBeValidated, Void parent) {
        return validate(toBeValidated);
    }

}
