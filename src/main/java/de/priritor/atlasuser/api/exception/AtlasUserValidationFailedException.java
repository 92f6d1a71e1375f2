/*
 * Carries the rejected user, field and value next to the message; the constructor stores them as
 * given, and each of the three may be null.
 */
package de.priritor.atlasuser.api.exception;

import de.priritor.atlasuser.api.user.AtlasUserReference;

import javax.annotation.Nullable;

/**
 * A user failed validation before it was written: the field and value that were rejected, and why.
 */
public class AtlasUserValidationFailedException extends Exception {

    /**
     * Null when the failure is not tied to a known user.
     */
    private final AtlasUserReference reference;
    private final String field;
    private final String value;

    public AtlasUserValidationFailedException(@Nullable AtlasUserReference reference,
            @Nullable String field,
            @Nullable String value,
            String message) {
        super(message);
        this.reference = reference;
        this.field = field;
        this.value = value;
    }

    @Nullable
    public AtlasUserReference getReference() {
        return reference;
    }

    @Nullable
    public String getField() {
        return field;
    }

    @Nullable
    public String getValue() {
        return value;
    }
}
