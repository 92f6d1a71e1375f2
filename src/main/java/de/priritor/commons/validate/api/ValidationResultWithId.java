package de.priritor.commons.validate.api;

import de.priritor.commons.validate.impl.ValidationResultWithIdImpl;

import javax.annotation.Nonnull;

/**
 * A validation result that names the object it belongs to, e.g. a connector.
 */
public interface ValidationResultWithId extends ValidationResult {

    /**
     * Pairs the result with the object's id; only the result carries a non-null annotation.
     */
    @Nonnull
    static ValidationResultWithId create(@Nonnull ValidationResult validationResult, String id) {
        return new ValidationResultWithIdImpl(validationResult, id);
    }

    String getId();
}
